package app.selrevik.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Main1Test extends AppRun {

	@Test
	public void connectReadsTheDeviceIdentity() throws Exception {
		start();
		connect();
		until(() -> status().startsWith("Status: Connected"));
		assertEquals("Status: Connected to Plant 4 Valve VA-10234", status());
	}
}
