/*
 * Realm model of the local user, holding the password and the chosen authentication preference;
 * the primary key id has no accessors here.
 */
package br.com.telvoria.e_digitalcl.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {
    @PrimaryKey
    private int id;
    /**
     * The tests find AppHelper.md5 of the entered password here, not the password itself.
     */
    private String password;
    /**
     * PopTest shows the value "Clave" stored here after choosing it in Pop.
     */
    private String preference;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }
}
