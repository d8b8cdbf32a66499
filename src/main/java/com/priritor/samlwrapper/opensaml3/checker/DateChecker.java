package com.priritor.samlwrapper.opensaml3.checker;

import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.MessageExpiredException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Collection;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for SAMLResponses that checks date validities.
 *
 */
public class DateChecker {

	private static final Logger logger = LoggerFactory.getLogger(DateChecker.class);

	private final int clockSkew;
	private final boolean enforceResponseValidityDates;

	/**
	 *
	 * @param clockSkew                    Allowed clock skew in seconds, applied
	 *                                     to both validity bounds.
	 * @param enforceResponseValidityDates
	 */
	public DateChecker(int clockSkew, boolean enforceResponseValidityDates) {
		this.clockSkew = clockSkew;
		this.enforceResponseValidityDates = enforceResponseValidityDates;
	}

	/**
	 * Checks the validity dates of the supplied assertion.
	 *
	 * @param assertion
	 * @throws InvalidMessageException             if dates are invalid
	 */
	public void checkDates(Assertion assertion,
			SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {
		// When enforcement is off, no date in the assertion is examined at all.
		if (enforceResponseValidityDates) {

			/*
			 * First look into the optional Conditions element.
			 */
			Conditions conditions = assertion.getConditions();
			// A missing Conditions element skips only this part; the Subject confirmations are
			// still checked below.
			if (conditions == null) {
				logger.debug("Response contains no Conditions");
			} else {
				DateTime notBefore = conditions.getNotBefore();
				DateTime notOnOrAfter = conditions.getNotOnOrAfter();
				checkDates(notBefore, notOnOrAfter, tracker);
			}

			/*
			 * Last try to find SubjectConfirmationData. This is optional, too.
			 */
			Subject subject = assertion.getSubject();
			if (subject == null) {
				logger.warn("Assertion contains no Subject!");
			} else {
				Collection<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
				if (subjectConfirmations != null) {
					// Every SubjectConfirmationData carrying dates must pass; one expired
					// confirmation fails the whole assertion even if another is valid.
					for (SubjectConfirmation subjectConfirmation : subjectConfirmations) {
						SubjectConfirmationData subjectConfirmationData = subjectConfirmation
								.getSubjectConfirmationData();
						if (subjectConfirmationData != null) {
							DateTime notBefore = subjectConfirmationData.getNotBefore();
							DateTime notOnOrAfter = subjectConfirmationData.getNotOnOrAfter();
							checkDates(notBefore, notOnOrAfter, tracker);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks whether the supplied dates are definetly in the future or if we have
	 * passed the Response's notOnOrAfter.
	 *
	 * @param notBefore
	 * @param notOnOrAfter
	 * @throws InvalidMessageException if dates are invalid.
	 */
	private void checkDates(DateTime notBefore, DateTime notOnOrAfter,
			SAMLAuthenticationTracker tracker) throws MessageExpiredException {
		// Repeats the flag test of the public overload, so this method does nothing when
		// enforcement is off even if called from elsewhere.
		if (enforceResponseValidityDates) {
			DateTime now = new DateTime();
			// The skew widens the window on both sides: with clockSkew 60 and now 12:00:00, a
			// NotBefore up to 12:01:00 passes and a NotOnOrAfter must be later than 11:59:00.
			DateTime nowMinusSkew = now.minusSeconds(clockSkew);
			DateTime nowPlusSkew = now.plusSeconds(clockSkew);

			if (notBefore != null) {
				// Only strictly later than now plus skew is rejected; a NotBefore equal to
				// nowPlusSkew passes.
				if (nowPlusSkew.isBefore(notBefore)) {
					throw MessageExpiredException.tooEarly(notBefore.toString(), tracker);
				}
			}
			if (notOnOrAfter != null) {
				// NotOnOrAfter is exclusive, so reaching it exactly (after subtracting the skew)
				// already counts as expired.
				if (nowMinusSkew.isEqual(notOnOrAfter) || nowMinusSkew.isAfter(notOnOrAfter)) {
					throw MessageExpiredException.tooLate(notOnOrAfter.toString(), tracker);
				}
			}
		}
	}
}
