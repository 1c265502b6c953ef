// Stand-in for the AppUpdater library's UpdateFrom enum (com.github.javiersantos:appupdater),
// which no registry here serves. com.ixvetro.dropometer.Util.Updater reads only XML.
package com.github.javiersantos.appupdater.enums;

/** Where the latest version is published. */
public enum UpdateFrom {
    XML,
    JSON,
    GITHUB
}
