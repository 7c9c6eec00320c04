/*
 * Declares an empty public class in letto.login with no members.
 */
package letto.login;

public class ActiveDirectoryLogin {

}
