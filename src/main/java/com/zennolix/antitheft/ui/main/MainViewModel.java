/*
 * Holds the main screen's state. It turns the pattern DAO's count stream into a patternCreateNeed
 * LiveData, and it keeps an in-memory overlay-checked flag that the activity reads and sets. The
 * DAO query runs on the IO scheduler and its results arrive on the main thread, so setValue is
 * legal there.
 */
package com.zennolix.antitheft.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zennolix.antitheft.base.BaseViewModel;
import com.zennolix.antitheft.data.database.pattern.PatternDao;
import com.zennolix.antitheft.repository.UserPreferencesRepository;
import com.zennolix.antitheft.util.rx.RxExtensions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public final class MainViewModel extends BaseViewModel {

    /**
     * Kept only in memory and false on each new instance, so a recreated view model asks for
     * overlay validation again.
     */
    private boolean overlayChecked;
    private final PatternDao patternDao;
    private final UserPreferencesRepository userPreferencesRepository;
    private final MutableLiveData<Boolean> patternCreateNeed;

    public MainViewModel(PatternDao patternDao,
            UserPreferencesRepository userPreferencesRepository) {
        super();
        this.patternDao = patternDao;
        this.userPreferencesRepository = userPreferencesRepository;
        patternCreateNeed = new MutableLiveData<>();

        // Subscribed at construction, so the LiveData gets its first value as soon as the DAO
        // emits.
        Disposable subscription = this.patternDao.isPatternCreateNeed()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        // Only a count of exactly zero gives true. For example, 0 gives true,
                        // while 2 or null gives false.
                        patternCreateNeed.setValue(count != null && count == 0);
                    }
                });
        // The subscription goes into the base class's disposable container instead of a field of
        // its own.
        RxExtensions.plusAssign(getDisposable(), subscription);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        overlayChecked = false;
        // Stopping the preferences repository here is its only use in this class.
        userPreferencesRepository.stop();
    }

    public LiveData<Boolean> getPatternCreateNeed() {
        return patternCreateNeed;
    }

    public boolean isOverlayChecked() {
        return overlayChecked;
    }

    public void markOverlayChecked() {
        this.overlayChecked = true;
    }
}
