/*
 * Read-only record of one test attempt's points for an activity. It is filled only through the
 * all-arguments constructor, in field order.
 */
package at.letto.data.dto.beurteilung;

import daten.database.Activity;
import daten.database.Test;
import daten.database.TestVersuch;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Punkte eines Testversuchs zu einer Aktivität */
@Getter @AllArgsConstructor
public class BeurteilungDTO {
    private TestVersuch testVersuch;
    private Activity activity;
    private Test test;
    /**
     * The point values are boxed Doubles, so they may be null.
     */
    private Double sollPkt;
    private Double istPkt;
    private Long fragenAnz;
    private Double beantworteteFragen;
}
