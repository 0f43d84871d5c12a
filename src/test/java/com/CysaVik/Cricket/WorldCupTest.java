/*
 * Robolectric tests start the WorldCup activity, check that its loaders hold the bundled team and
 * match counts, and check that TextViewWithFont uses the shared static typeface with a glow.
 */
package com.CysaVik.Cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldCupTest
{
	@Test
	public void startLoadsTheBundledTeamsAndSchedule()
	{
		// setup() drives the activity through create, start and resume, so the loaders have run
		// before the counts are read.
		WorldCup worldCup = Robolectric.buildActivity(WorldCup.class).setup().get();
		assertEquals(14, worldCup.teamLoader.getTeamList().size());
		assertEquals(49, worldCup.matchScheduleLoader.getMatches().size());
	}

	@Test
	public void textIsInTheAppFontWithARedGlow()
	{
		WorldCup worldCup = AppRunner.start();
		TextViewWithFont text = new TextViewWithFont(worldCup);
		// The static font must be set before the same-instance check below can mean anything.
		assertNotNull(WorldCup.customFont);
		assertSame(WorldCup.customFont, text.getTypeface());
		assertEquals(12f, text.getShadowRadius(), 0f);
		assertEquals(0xFFFF0000, text.getShadowColor());
	}
}
