package com.CysaVik.Cricket;

import static org.junit.Assert.assertEquals;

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
		WorldCup worldCup = Robolectric.buildActivity(WorldCup.class).setup().get();
		assertEquals(14, worldCup.teamLoader.getTeamList().size());
		assertEquals(49, worldCup.matchScheduleLoader.getMatches().size());
	}
}
