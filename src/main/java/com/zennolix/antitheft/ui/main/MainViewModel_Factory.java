/*
 * Dagger factory that builds a new MainViewModel on every get call. It pulls a PatternDao and a
 * UserPreferencesRepository from their providers at that moment, not when the factory is
 * constructed.
 */
package com.zennolix.antitheft.ui.main;

import com.zennolix.antitheft.data.database.pattern.PatternDao;
import com.zennolix.antitheft.repository.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
    private final Provider<PatternDao> patternDaoProvider;
    private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

    public MainViewModel_Factory(Provider<PatternDao> patternDaoProvider,
            Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
        this.patternDaoProvider = patternDaoProvider;
        this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    }

    public static MainViewModel_Factory create(Provider<PatternDao> patternDaoProvider,
            Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
        return new MainViewModel_Factory(patternDaoProvider, userPreferencesRepositoryProvider);
    }

    @Override
    public MainViewModel get() {
        // The providers are queried on each call, so whether two view models share a DAO depends
        // on how those providers are scoped.
        return new MainViewModel(
                patternDaoProvider.get(),
                userPreferencesRepositoryProvider.get());
    }
}
