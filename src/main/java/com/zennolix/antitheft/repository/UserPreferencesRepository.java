/*
 * Has no fields, so every instance behaves the same.
 */
package com.zennolix.antitheft.repository;

/**
 * The user's preferences as MainViewModel sees them. It opens no stream, so stop() has nothing to
 * release.
 */
public class UserPreferencesRepository {

    public void stop() {
    }
}
