/*
 * Dagger factory that builds a new AppRepository from a context and an app database on each get()
 * call.
 */
package com.zennolix.antitheft.factory;

import android.content.Context;

import com.zennolix.antitheft.data.database.local.AppDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectivityCheckerFactory implements Factory<AppRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AppDatabase> databaseProvider;

  public ConnectivityCheckerFactory(Provider<Context> contextProvider,
      Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppRepository get() {
    // Both providers are asked on each call, so each repository gets whatever instances they hand
    // out.
    return new AppRepository(contextProvider.get(), databaseProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static ConnectivityCheckerFactory create(Provider<Context> contextProvider,
      Provider<AppDatabase> databaseProvider) {
    return new ConnectivityCheckerFactory(contextProvider, databaseProvider);
  }
}
