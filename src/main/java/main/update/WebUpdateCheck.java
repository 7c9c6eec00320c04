/*
 * Prints the web and local revision numbers from Conf, then calls Conf.WebUpdate.
 */
package main.update;

import letto.Conf;

public class WebUpdateCheck {
    static public void main(String args[]) {
        System.out.println("Neue Revision:" + Conf.getWebRevision());
        System.out.println("Revision:" + Conf.getRevision());
        Conf.WebUpdate();

    }
}
