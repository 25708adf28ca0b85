/*
 * Stand-in for Realm (an object store kept in the app's files): names the file of a Realm, kept in the files
 * folder of the Context given to Realm.init.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;

    RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private String fileName = "default.realm";

        public Builder() {
        }

        public Builder name(String filename) {
            // Takes a null name, where Realm throws IllegalArgumentException.
            this.fileName = filename;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.applicationContext.getFilesDir(), fileName));
        }
    }
}
