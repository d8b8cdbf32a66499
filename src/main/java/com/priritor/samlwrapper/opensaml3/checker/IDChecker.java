package com.priritor.samlwrapper.opensaml3.checker;

import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.MessageIdAlreadyPresentException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * Helper class for SAMLResponses that check headers for ID fields.
 *
 */
public class IDChecker {

	private final ResponseIDStore responseIDStore;
	private final boolean enforceResponseIDUniqueness;

	/**
	 * Default constructor
	 *
	 * @param responseIDStore
	 * @param enforceResponseIDUniqueness
	 *            set to false only if you know what you are doing
	 */
	public IDChecker(ResponseIDStore responseIDStore,
			boolean enforceResponseIDUniqueness) {
		this.responseIDStore = responseIDStore;
		this.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
	}

	/**
	 * Checks whether the specified ID matches the rules for a valid ID. Throws an
	 * exception, if not.
	 *
	 * @param entityID
	 *            the entityID , e.g., https://idp.example/xyz
	 * @param type
	 *            the type of document, e.g., "response","logoutreq","logoutres";
	 *            this is just a forwarded String that will be attached to the
	 *            internal id map lookup
	 * @param id
	 *            the ID from the SAML document
	 * @param tracker
	 * @throws InvalidMessageException
	 *             if the provided ID does not match the rules for a valid ID
	 */
	public void checkID(String entityID, String type, String id, SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {

		// An empty or blank id is rejected even when uniqueness is not enforced.
		if ((id == null) || id.trim().isEmpty()) {
			throw new InvalidMessageException("Message ID is null or empty", tracker);
		}

		if (enforceResponseIDUniqueness) {
			// The key joins entityID, type and id, so the same id is rejected only when repeated
			// for the same issuer and document type. A null entityID or type becomes the text
			// "null" here.
			String combined = entityID + "_" + type + "_" + id;
			// Contains followed by add is two separate calls, so whether two concurrent messages
			// with one id are both accepted depends on the store.
			if (responseIDStore.contains(combined)) {
				throw new MessageIdAlreadyPresentException(id, tracker);
			} else {
				// The id is recorded on first sight, before any later check of the message; a
				// message that fails afterwards still blocks a resend with the same id.
				responseIDStore.add(combined);
			}
		}
	}

	public ResponseIDStore getResponseIDStore() {
		return responseIDStore;
	}
}
