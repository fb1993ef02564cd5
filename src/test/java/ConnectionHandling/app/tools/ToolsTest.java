/*
 * Checks the day and time conversions in Tools at their edges: month, year and February rollovers,
 * negative minutes and hours above 99, decimal strings, and reordering yyyyMMdd to dd.MM.yyyy.
 */
package ConnectionHandling.app.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ToolsTest {

	@Test
	void advanceDayCrossesMonthYearAndFebruaryEnds() {
		assertEquals(20260501, Tools.advanceDay("20260430"));
		assertEquals(20270101, Tools.advanceDay("20261231"));
		assertEquals(20270301, Tools.advanceDay("20270228"));
		// 2028 is a leap year, so 28 February advances to 29 February, while in 2027 it advances
		// to 1 March.
		assertEquals(20280229, Tools.advanceDay("20280228"));
	}

	@Test
	void parseDBTimeKeepsSignHoursAndReadsDecimals() {
		assertEquals("-01:30", Tools.parseDBTime(-90));
		assertEquals("100:00", Tools.parseDBTime(6000));
		assertEquals("08:00", Tools.parseDBTime("480.00"));
	}

	@Test
	void parseDBDateShowsDayMonthYear() {
		assertEquals("05.12.2026", Tools.parseDBDate("20261205"));
	}
}
