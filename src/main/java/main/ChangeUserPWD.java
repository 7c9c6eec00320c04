package main;

import daten.database.SQLException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.persistence.PersistenceException;

public class ChangeUserPWD {
    /**
     * Database host for this program.
     */
    static String database = "127.0.0.1";

    public static void main(String[] args) throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException {
    }

}
