package com.zennolix.antitheft.factory;

import android.content.Context;

import com.zennolix.antitheft.data.database.local.AppDatabase;

/**
 * Each get() builds a new AppRepository from the context and database providers; nothing is
 * cached.
 */
public final class ConnectivityCheckerFactory implements c.b.d_2<AppRepository> {
  private final e.a.a_2<Context> contextProvider;

  private final e.a.a_2<AppDatabase> databaseProvider;

  public ConnectivityCheckerFactory(e.a.a_2<Context> contextProvider,
      e.a.a_2<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AppRepository get() {
    return new AppRepository(contextProvider.get(), databaseProvider.get());
  }

  public static ConnectivityCheckerFactory create(e.a.a_2<Context> contextProvider,
      e.a.a_2<AppDatabase> databaseProvider) {
    return new ConnectivityCheckerFactory(contextProvider, databaseProvider);
  }
}
