/*
 * One shared holder for a fixed list of package names, which here holds only the system package
 * installer.
 */
package com.zennolix.antitheft.factory;

import java.util.ArrayList;
import java.util.List;

public final class PackageWhitelist {

  public static final PackageWhitelist INSTANCE = new PackageWhitelist();

  private PackageWhitelist() {
  }

  public final List<String> getPackages() {
    // Each call returns a new mutable list, so changes one caller makes do not reach other
    // callers.
    List<String> packages = new ArrayList<>();

    packages.add("com.android.packageinstaller");

    return packages;
  }
}
