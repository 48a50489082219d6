// Stand-in for Realm's io.realm.RealmConfiguration (Realm needs a native library the JVM can't load).
package io.realm;

/** Names a Realm; instances opened with equal names share their data for the process. */
public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public static class Builder {

        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
