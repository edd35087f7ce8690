/*
 * Builds the screen's ViewModel through ViewModelProvider, so it is kept across configuration
 * changes. The factory asks the process-wide database for the DAO each time it creates a
 * ViewModel.
 */
package com.zennolix.antitheft.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zennolix.antitheft.data.database.local.AppDatabase;
import com.zennolix.antitheft.data.database.pattern.PatternDao;
import com.zennolix.antitheft.repository.UserPreferencesRepository;
import com.zennolix.antitheft.ui.main.MainViewModel_Factory;

import javax.inject.Provider;

/**
 * Creates the screen's ViewModel in onCreate, before the subclass uses it. The factory builds it with
 * MainViewModel_Factory from the app database's pattern DAO and a preferences repository.
 */
public abstract class BaseActivity<VM extends ViewModel> extends AppCompatActivity {

    private VM viewModel;

    /**
     * The factory always builds a MainViewModel and casts it to this class, so the class returned
     * here must be one MainViewModel can be cast to.
     */
    public abstract Class<VM> getViewModelClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the application context keeps the database singleton from holding this activity.
        final AppDatabase database = AppDatabase.getInstance(getApplicationContext());
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // ViewModelProvider calls create only when no ViewModel of this class is stored
                // for this activity, so after a rotation the stored instance is returned without
                // building a new one.
                return modelClass.cast(MainViewModel_Factory.create(
                        new Provider<PatternDao>() {
                            @Override
                            public PatternDao get() {
                                return database.patternDao();
                            }
                        },
                        new Provider<UserPreferencesRepository>() {
                            @Override
                            public UserPreferencesRepository get() {
                                return new UserPreferencesRepository();
                            }
                        }).get());
            }
        };
        // Subclasses must call super.onCreate before getViewModel; until this line runs it returns
        // null.
        viewModel = new ViewModelProvider(this, factory).get(getViewModelClass());
    }

    public VM getViewModel() {
        return viewModel;
    }
}
