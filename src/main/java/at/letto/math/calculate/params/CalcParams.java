package at.letto.math.calculate.params;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/** Settings of one calculation and the variables it may use. */
@Getter
public class CalcParams {
	private final ZielEinheit.OPTMODE optmode;
	private final CALCMODE calcmode;
	private final Map<String, CalcErgebnis> vars = new HashMap<>();

	public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode) {
		this.optmode = optmode;
		this.calcmode = calcmode;
	}
}
