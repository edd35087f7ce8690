// Stand-in for the pattern lock view library, which no registry here serves: a small working 3x3 pattern view.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /**
     * The grid is fixed at 3x3 here, and the layout attributes that set the library's dot count
     * and colours are ignored.
     */
    private static final int SIZE = 3;
    private static final float HIT_FRACTION = 0.4f;
    private static final int COLOR_NORMAL = Color.parseColor("#9E9E9E");
    private static final int COLOR_SELECTED = Color.parseColor("#43A047");

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(COLOR_SELECTED);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static class Dot {

        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotAt(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        float radius = Math.min(cellWidth, cellHeight) / 8f;
        linePaint.setStrokeWidth(radius / 2f);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), linePaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dotPaint.setColor(isSelected(row, column) ? COLOR_SELECTED : COLOR_NORMAL);
                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
            }
        }
    }

    private void addDotAt(float x, float y) {
        Dot dot = dotAt(x, y);
        if (dot == null || isSelected(dot.getRow(), dot.getColumn())) {
            return;
        }
        pattern.add(dot);
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(new ArrayList<>(pattern));
        }
    }

    private Dot dotAt(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth);
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        if (Math.abs(x - centerX(column)) > cellWidth * HIT_FRACTION
                || Math.abs(y - centerY(row)) > cellHeight * HIT_FRACTION) {
            return null;
        }
        return new Dot(row, column);
    }

    private boolean isSelected(int row, int column) {
        for (Dot dot : pattern) {
            if (dot.getRow() == row && dot.getColumn() == column) {
                return true;
            }
        }
        return false;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }
}
