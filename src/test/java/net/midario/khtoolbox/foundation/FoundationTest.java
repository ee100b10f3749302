/*
 * Plain JUnit tests, run without Robolectric, of the foundation helpers: Luhn check digits,
 * distance and number formatting, money and HTML text, US state lookups, timestamp parsing,
 * relative time wording and the handle-counted BackgroundWorker. Before each test the default
 * locale becomes US and the default zone becomes one where local time is about noon; after the
 * test both are restored, because they are JVM-wide and would leak into later tests. The worker
 * tests use Poller, which records its thread and run count and blocks on a latch, so the test
 * decides when a pass ends.
 */
package net.midario.khtoolbox.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The foundation helpers and the background worker. */
public class FoundationTest {

	/**
	 * The JVM defaults in force before the test, put back by restore().
	 */
	private TimeZone zone;
	private Locale locale;

	/** A zone where it is now about noon, so "an hour ago" and "yesterday" never cross midnight. */
	@Before
	public void noon() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		// Worked example: at 20:xx UTC the offset is 12 - 20 = -8, giving GMT-8, where it is
		// 12:xx. At 03:xx UTC it gives GMT+9. Offsets always fall between -11 and +12.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/**
	 * Millis for a local clock time daysBack days before today, in the default zone set by noon();
	 * a negative daysBack goes forward. Seconds and milliseconds are zeroed, so at(0, 0, 0) is
	 * exactly today's local midnight.
	 */
	private static long at(int daysBack, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void helpersGiveTheirTexts() {
		// Luhn check: doubling every second digit from the right and summing the digits gives 67,
		// so 3 brings the total to 70.
		assertEquals(3, KHCheckDigit.CheckDigitForSequence("7992739871"));
		// One degree of latitude along a meridian comes to about 69.09, so the distance is in
		// statute miles.
		assertEquals(69.09, KHMath.distanceBetweenPoints(41.0, -87.6617, 42.0, -87.6617), 0.01);
		// This fixes 2.675 to round down to "2.67"; a change in the rounding mode or the number
		// type would show up here.
		assertEquals("2.67", KHMath.getStringFromDouble(2.675, 2));
		// A numeric string gets a dollar sign, a thousands comma and two decimals.
		assertEquals("$1,234.50", KHString.MoneyWithCommasAndParens("1234.5"));
		assertEquals("Bold text", KHString.NoHTML("<b>Bold</b> text"));
		assertEquals(10, KHString.getRandomString().length());
		// A lower-case abbreviation is accepted.
		assertEquals("Illinois", KHUnitedStates.getFullName("il"));
		assertEquals("WI", KHUnitedStates.getAbbreviationFromState("Wisconsin"));
		assertEquals(51, KHUnitedStates.getStatesIncludingAbbr().size());
		assertEquals("Jan 27, 2010", KHTime.getPrintableDate("2010-01-27T15:00:00Z"));
		assertEquals(1264604400000L, KHTime.getUnixTimeFromKHTimestamp("2010-01-27T15:00:00Z"));
		// A timestamp in another format gives -1 rather than throwing.
		assertEquals(-1, KHTime.getUnixTimeFromKHTimestamp("27/01/2010"));
		// 11:30 UTC stays on 27 January in every zone from GMT-11 to GMT+12 that noon() can pick,
		// so this date does not depend on when the test runs.
		assertEquals("Jan 27, 2010", KHTime.getDescriptiveDateString(KHTime.getCalendarFromKHTimestamp("2010-01-27T11:30:00Z")));
		// 75 seconds becomes 1 minute 15, with both parts padded to two digits.
		assertEquals("01:15", KHTime.getMinuteAndSecondFormattedString(75));
		// The float overload keeps the fraction; 0.0625 is exact in binary, so the digits print
		// exactly.
		assertEquals("01:01.0625", KHTime.getMinuteAndSecondFormattedString(61.0625f));
		// Midnight is 12 AM on the 12-hour clock.
		assertEquals("12:00 AM", KHTime.timeStringFromHoursMinutes(0, 0));
	}

	@Test
	public void luhnDigits() {
		assertTrue(KHCheckDigit.ValidNumber("4111111111111111"));
		assertFalse(KHCheckDigit.ValidNumber("4111111111111112"));
		// A non-digit makes the number invalid rather than being skipped.
		assertFalse(KHCheckDigit.ValidNumber("41111x1111111111"));
		// With "5" alone, 5 sits in the doubled position: 10 gives 1 + 0 = 1, so 9 brings the
		// total to 10, and ValidNumber agrees on "59".
		assertEquals(9, KHCheckDigit.CheckDigitForSequence("5"));
		assertTrue(KHCheckDigit.ValidNumber("59"));
	}

	@Test
	public void relativeTimeBoundaries() {
		long now = System.currentTimeMillis();
		// Under 60 s the text is "seconds ago"; exactly 60 s already gives the singular "1 minute
		// ago".
		assertEquals("seconds ago", KHTime.getTimeAgoString(now - 59000));
		assertEquals("1 minute ago", KHTime.getTimeAgoString(now - 60000));
		assertEquals("59 minutes ago", KHTime.getTimeAgoString(now - 59 * 60000));
		// Because local time is about noon, 9:05 is roughly three hours back but still today, so
		// the clock-time form is used, with lower-case am/pm and no space.
		assertEquals("9:05am Today", KHTime.getTimeAgoString(at(0, 9, 5)));
		assertEquals("3:07pm Yesterday", KHTime.getTimeAgoString(at(1, 15, 7)));
		assertEquals("2 days ago", KHTime.getTimeAgoString(now - 2 * KHTime.getMillisecondsInDay()));
		// A zero time gives "Unknown" rather than a date in 1970.
		assertEquals("Unknown", KHTime.getTimeAgoString(0));
		assertTrue(KHTime.isToday(at(0, 0, 0)));
		// One millisecond before today's local midnight is yesterday; midnight itself is not.
		assertTrue(KHTime.isYesterday(at(0, 0, 0) - 1));
		assertFalse(KHTime.isYesterday(at(0, 0, 0)));
		// at(-2, 0, 0) is midnight two days ahead, which ends tomorrow: one millisecond before it
		// is still tomorrow, and the instant itself is not.
		assertTrue(KHTime.isTomorrow(at(-2, 0, 0) - 1));
		assertFalse(KHTime.isTomorrow(at(-2, 0, 0)));
		assertNull(KHTime.getCalendarFromKHTimestamp(""));
	}

	static class Poller extends BackgroundWorker {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile Thread thread;

		/**
		 * Each pass records the thread it runs on, counts itself, signals that it started, then
		 * blocks until released or for at most 5 s.
		 */
		protected void doWork() {
			thread = Thread.currentThread();
			runs.incrementAndGet();
			started.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		public BackgroundWorker getInstance() {
			return this;
		}
	}

	@Test
	public void workerRunsWhileAHandleIsHeldAndStopsWhenTheLastGoes() throws Exception {
		Poller p = new Poller();
		p.addHandle();
		p.addHandle();
		assertTrue(p.started.await(5, TimeUnit.SECONDS));
		p.removeHandle();
		p.removeHandle();
		p.release.countDown();
		p.thread.join(5000);
		assertFalse(p.thread.isAlive());
		assertEquals(1, p.runs.get());
	}

	@Test
	public void aHandleAddedJustAsTheLoopStopsLeavesOneLoopWorking() throws Exception {
		Poller p = new Poller();
		// Released up front, so every doWork pass returns at once.
		p.release.countDown();
		Thread test = Thread.currentThread();
		AtomicBoolean once = new AtomicBoolean();
		ReentrantLock lock = new ReentrantLock() {
			@Override
			public void unlock() {
				super.unlock();
				// The loop has just found no handle and cleared the flag: a handle comes back now.
				if (Thread.currentThread() != test && once.compareAndSet(false, true)) {
					p.addHandle();
				}
			}
		};
		// mHandleLock is static (read with a null target), so the swap affects every worker until
		// the finally block puts it back.
		Field field = BackgroundWorker.class.getDeclaredField("mHandleLock");
		field.setAccessible(true);
		Object given = field.get(null);
		field.set(null, lock);
		try {
			// Holding the lock across add and remove keeps the worker from checking the handles
			// until both have happened, so its first check finds none.
			lock.lock();
			p.addHandle();
			p.removeHandle();
			lock.unlock();
			assertTrue(p.started.await(5, TimeUnit.SECONDS));
			// The wait gives a second, duplicate loop time to show itself as an extra run.
			Thread.sleep(500);
			assertEquals(1, p.runs.get());
		} finally {
			// Restores the real lock, drops the handle the override added and interrupts the
			// worker thread so that nothing keeps running after the test.
			field.set(null, given);
			p.removeHandle();
			p.thread.interrupt();
		}
	}
}
