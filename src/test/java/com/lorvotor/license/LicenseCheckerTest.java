package com.lorvotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvotor.shareplus.api.ErrorType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LicenseCheckerTest {

	@Test
	public void withoutLicenceTheAppIsTheFreeEditionWithNoExpiry() {
		LicenseHolder.getInstance().setLicense(new LicenseManager());
		LicenseChecker checker = LicenseChecker.getInstance();
		assertTrue(checker.isFree());
		assertTrue(checker.isNotEnterprise());
		assertFalse(LicenseGate.isEnterprise());
		assertNull(LicenseHolder.getInstance().getLicense().b());
	}

	@Test
	public void aGivenLicenceIsRefused() {
		LicenseManager manager = new LicenseManager();
		try {
			manager.load(new ByteArrayInputStream("edition=ENTERPRISE".getBytes(StandardCharsets.UTF_8)));
			fail("licence accepted");
		} catch (LicenseException e) {
			assertEquals(ErrorType.LICENSE_VERIFY_ERROR, e.getErrorCode());
		}
		assertEquals(LicenseType.FREE, manager.getEdition());
	}

	@Test
	public void aPurchaseLiftsTheFreeLimits() {
		LicenseChecker checker = LicenseChecker.getInstance();
		checker.setForcedFree(true);
		try {
			assertFalse(checker.isFree());
			assertTrue(checker.isNotEnterprise());
		} finally {
			checker.setForcedFree(false);
		}
		assertTrue(checker.isFree());
	}
}
