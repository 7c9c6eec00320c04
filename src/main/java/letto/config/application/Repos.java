/*
 * Holds the tests repository passed to the constructor; the final field cannot be replaced
 * afterwards.
 */
package letto.config.application;

import at.letto.testquestion.repository.TestsRepository;

public class Repos {

    public final TestsRepository testsRepository;

    public Repos(TestsRepository testsRepository) {
        this.testsRepository = testsRepository;
    }
}
