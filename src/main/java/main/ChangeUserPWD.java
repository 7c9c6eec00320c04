/*
 * Sets a new password for the users with the given name through a single bulk JPQL update inside
 * one transaction, then prints how many rows changed.
 */
package main;

import at.letto.tools.ENCRYPT;

import daten.database.LettoDatabase;
import daten.database.SQLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class ChangeUserPWD {
    static String database = "127.0.0.1";

    /** user name and new password from the arguments, else one line each from stdin; stored as letto.login.Login checks it (md5) */
    public static void main(String[] args) throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each missing argument is read from stdin, so a call with only a name reads just the
        // password line.
        String name = args.length > 0 ? args[0] : in.readLine();
        String password = args.length > 1 ? args[1] : in.readLine();
        LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "DB_PASSWORD");
        EntityManager em = LettoDatabase.em();
        em.getTransaction().begin();
        // The update matches every user with that name, so users who share a name all get the same
        // password; n is 0 when no user matches.
        int n = em.createQuery("update User u set u.password = :p where u.name = :n")
                .setParameter("p", ENCRYPT.md5(password)).setParameter("n", name).executeUpdate();
        em.getTransaction().commit();
        System.out.println(n + " Benutzer geändert");
    }

}
