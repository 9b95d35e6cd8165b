package pl.com.norveno.android.libs.gps.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.ntrip.NtripCasterStandIn;

/** The caster's sourcetable as the base station tab asks for it (job 13), and its mount points (job 14). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NTripServiceResolverTest {

	private NtripCasterStandIn caster;
	private List<NTripService> resolved;
	private String outcome;

	private final NTripServiceResolver.NTripServiceResolverListener listener = new NTripServiceResolver.NTripServiceResolverListener() {
		@Override
		public void nTripServicesResolved(List<NTripService> services) {
			resolved = services;
			outcome = "resolved";
		}

		@Override
		public void nTripError() {
			outcome = "error";
		}

		@Override
		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}

		@Override
		public void nTripMissingSourceTable() {
			outcome = "missing";
		}
	};

	@Before
	public void setUp() throws Exception {
		caster = new NtripCasterStandIn("jan", "tajne");
		caster.addMountPoint("STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;", new byte[] { (byte) 0xD3, 0, 0 });
		caster.addMountPoint("STR;WARS_RTCM23;Warszawa;RTCM 2.3;1(1),3(10);2;GPS;ASG-EUPOS;POL;52.23;21.01;0;0;sNTRIP;none;B;N;9600;", new byte[] { 0x66 });
		caster.addMountPoint("STR;GDAN_CMR;Gdansk;CMR;0;2;GPS;ASG-EUPOS;POL;54.35;18.65;0;0;sNTRIP;none;B;N;9600;", new byte[] { 0x02 });
		caster.start();
	}

	@After
	public void tearDown() throws Exception {
		caster.stop();
	}

	@Test
	public void sourcetableListsTheUsableMountPoints() throws Exception {
		new NTripServiceResolver(listener, "127.0.0.1", caster.getPort(), "jan", "tajne").resolveServices();
		waitForOutcome();

		assertEquals("resolved", outcome);
		assertEquals(2, resolved.size());
		NTripService krakow = resolved.get(0);
		assertEquals("KRAK_RTCM3", krakow.getCode());
		assertEquals(NTripService.Protocol.RTCM31, krakow.getProtocol());
		assertEquals(NTripService.GNSS.GPS_GLO, krakow.getGnss());
		assertEquals(50.06, krakow.getPositionLat(), 1e-9);
		assertTrue(krakow.needsPosition());
		assertEquals(NTripService.Protocol.RTCM23, resolved.get(1).getProtocol());
		assertFalse(resolved.get(1).needsPosition());
		assertEquals("GET / HTTP/1.0", caster.getRequests().get(0));
	}

	@Test
	public void mountPointLinesCutShortOrWithACommaInThePositionAreSkipped() throws Exception {
		caster.addMountPoint("STR;POZN_RTCM3;Poznan;RTCM 3.1;1004(1)", new byte[] { (byte) 0xD3, 0, 0 });
		caster.addMountPoint("STR;LODZ_RTCM3;Lodz;RTCM 3.1;1004(1);2;GPS;ASG-EUPOS;POL;51,76;19,46;0;0;sNTRIP;none;B;N;9600;", new byte[] { (byte) 0xD3, 0, 0 });
		new NTripServiceResolver(listener, "127.0.0.1", caster.getPort(), "jan", "tajne").resolveServices();
		waitForOutcome();

		assertEquals("resolved", outcome);
		assertEquals(2, resolved.size());
	}

	@Test
	public void aStoredMountPointReadsBackWhole() {
		NTripService service = new NTripServiceParser().fromString(
				"STR;KRAK_RTCM3;Krakow;RTCM 3;1004(1);2;GPS;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;");

		NTripService stored = NTripService.deserialize(service.serialize());

		assertEquals("KRAK_RTCM3", stored.getCode());
		assertEquals(NTripService.Protocol.RTCM30, stored.getProtocol());
		assertEquals(3, stored.getProtocol().getMajorVersion());
		assertEquals(NTripService.GNSS.GPS, stored.getGnss());
		assertEquals(19.92, stored.getPositionLong(), 1e-9);
		assertTrue(stored.needsPosition());
		assertNull(NTripService.deserialize("KRAK;Krakow"));
	}

	private void waitForOutcome() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (outcome == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
