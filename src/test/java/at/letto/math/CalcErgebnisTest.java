/*
 * Tests CalcErgebnis.parse with numeric optimisation in solution mode: number literals, operator
 * precedence, physical units and inputs that must yield a CalcError instead of throwing.
 */
package at.letto.math;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import org.junit.jupiter.api.Test;

class CalcErgebnisTest {
	private static CalcErgebnis calc(String s) {
		return CalcErgebnis.parse(s, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
	}

	@Test
	void literals() {
		assertInstanceOf(CalcNumber.class, calc("0xFF"));
		assertEquals("255", calc("0xFF").toString());
		assertEquals("5", calc("0b101").toString());
		assertEquals("1500", calc("1.5e3").toString());
		// The sum prints as 0.3, without binary rounding noise.
		assertEquals("0.3", calc("0.1+0.2").toString());
	}

	@Test
	void precedence() {
		assertEquals("50", calc("2+3*4^2").toString());
		// Power is right-associative, so 2^(3^2) = 512; unary minus binds weaker than power, so
		// -2^2 = -4.
		assertEquals("512", calc("2^3^2").toString());
		assertEquals("-4", calc("-2^2").toString());
		assertEquals("20", calc("(2+3)*4").toString());
		assertEquals("1", calc("sin(pi/2)").toString());
	}

	@Test
	void units() {
		CalcErgebnis u = calc("5kV");
		assertEquals("5 kV", u.toString());
		assertEquals(5000, ((CalcPhysical) u).getSIWertD());
		assertEquals("5000 V", u.rechenEinheit().getOptEinheit().wertToSIwert((CalcPhysical) u).toString());
		assertEquals("6 m", calc("3 m/s * 2 s").toString());
		// The sum keeps the unit of the first operand: 1 km + 0.001 km.
		assertEquals("1.001 km", calc("1 km + 1 m").toString());
		assertEquals(5e-6, ((CalcDoubleEinheit) calc("5 µF")).getSIWertD());
		assertInstanceOf(CalcError.class, calc("1 m + 1 s"));
	}

	@Test
	void unreadable() {
		// Null, empty text, syntax errors, a decimal comma, an unknown name and division by zero
		// all give a CalcError.
		for (String s : new String[] {null, "", "2 +* 3", "foo(", "1,5", "x", "1/0"})
			assertInstanceOf(CalcError.class, calc(s), s);
	}
}
