/*
 * Runs a loopback-only Jetty server that makes a small web application a SAML service provider
 * through SAMLWrapperImpl. main obtains an SP certificate and optionally reads one IdP's metadata.
 * It hands both to the wrapper as a Configuration, together with the in-memory Trackers
 * repository, and only then starts the server. HostServlet maps each request path to one wrapper
 * call, and the wrapper calls back into Handlers, which keep the login in the HTTP session and
 * write the HTML pages. The servlet creates a tracker per login, re-authentication or logout in
 * the same Trackers instance the wrapper was configured with.
 */
package com.priritor.samlwrapper.example;

import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.EmptySAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.SAMLWrapper.ProtocolBindingOfResponse;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.opensaml3.CertUtilImpl;
import com.priritor.samlwrapper.opensaml3.SAMLWrapperImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the plug-in host's part for the library: creates SAMLWrapperImpl, configures it with an SP certificate made
 * here and, optionally, one IdP read from its metadata, and calls it from servlets.
 * <p>
 * Usage: ExampleHost &lt;port&gt; [&lt;IdP metadata file or http(s) URL&gt;]
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String baseUrl = "http://127.0.0.1:" + port;

        SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
        CertificateAndKey spKey = new CertUtilImpl().createCertificate("CN=127.0.0.1");
        List<SAMLWrapperIdpConfiguration> idps = new ArrayList<>();
        if (args.length > 1) {
            // An argument starting with "http" is passed on as a URL. Anything else is read as a
            // UTF-8 file and passed as the XML text itself; these are two of the source forms
            // readIdPMetadata accepts. A file path that itself begins with "http" is therefore
            // treated as a URL.
            String source = args[1].startsWith("http") ? args[1] : new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
            // Passing false means certificate issues in the metadata are not ignored. Without a
            // second argument the list stays empty and the SP is configured with no IdP.
            idps.add(new IdpFromMetadata(wrapper.readIdPMetadata(source, false)));
        }
        Trackers trackers = new Trackers();
        // Configuring before server.start() means no request can reach a wrapper that has not been
        // configured.
        wrapper.configure(new Configuration(baseUrl, spKey, idps), trackers);

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // Sessions must be enabled because Handlers stores the login in the HTTP session and
        // logout invalidates it.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // One servlet takes every path and dispatches by URI itself; the wrapper, trackers and
        // base URL are shared by all requests.
        context.addServlet(new ServletHolder(new HostServlet(wrapper, trackers, baseUrl)), "/*");
        server.setHandler(context);
        server.start();
        server.join();
    }

    static class HostServlet extends HttpServlet {
        private final SAMLWrapperImpl wrapper;
        private final Trackers trackers;
        private final String baseUrl;
        private final Handlers handlers = new Handlers();

        HostServlet(SAMLWrapperImpl wrapper, Trackers trackers, String baseUrl) {
            this.wrapper = wrapper;
            this.trackers = trackers;
            this.baseUrl = baseUrl;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                // getRequestURI excludes the query string, so "/login?relayState=x" matches
                // "/login", but otherwise the match is exact: "/login/" falls to the 404 branch.
                switch (req.getRequestURI()) {
                    case "/metadata":
                        resp.setContentType("application/samlmetadata+xml");
                        // The entity ID and endpoint passed here equal Configuration.getEntityId
                        // and its binding URLs, so the published metadata describes the same SP
                        // the wrapper is configured as.
                        resp.getWriter().write(wrapper.createMetadata(baseUrl + "/saml", baseUrl + "/metadata", true, true, true, true));
                        break;
                    case "/login":
                        String relayState = req.getParameter("relayState");
                        // A missing relayState parameter becomes the empty string rather than
                        // null. Each login gets a fresh tracker, already stored in Trackers when
                        // the wrapper receives it.
                        wrapper.initiateLogin(req, resp, null, relayState == null ? "" : relayState, null, null, trackers.create());
                        break;
                    case "/reauth":
                        // The result is shown later by
                        // Handlers.showAdditionalAuthenticationResult, which reads the tracker
                        // back as a DummyAuthenticationTracker.
                        wrapper.requestAdditionalAuthentication(req, resp, null, trackers.create());
                        break;
                    case "/saml":
                        // One Handlers instance serves as both login and logout handler; per
                        // SAMLWrapper, false means the request carried no SAML message, which is
                        // answered with 400.
                        if (!wrapper.handleSAMLMessage(req, resp, handlers, handlers)) {
                            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request holds no SAML message");
                        }
                        break;
                    case "/logout":
                        // Per SAMLWrapper, this logs out the session's user through
                        // handlers.logout and, for an IdP with single logout, sends it a
                        // LogoutRequest.
                        wrapper.initiateSingleLogout(req, resp, handlers, trackers.create());
                        break;
                    default:
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (SAMLWrapperException e) {
                // This catch must come before the general one to be reachable; library failures
                // become a 400 carrying the exception's message, while any other exception is
                // wrapped as a ServletException for the container.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /** The host plug-in's handlers: a login is the "user" attribute of the session; a logout ends the session. */
    static class Handlers implements LoginHandler, LogoutHandler {

        @Override
        public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation info, SAMLAuthenticationTracker tracker, String sessionIndex,
                String nameId, String idpEntityId) throws IOException {
            // getSession() creates a session when there is none; the "user" attribute is what
            // marks a logged-in user for this host.
            req.getSession().setAttribute("tracker", tracker.getTrackerId());
            req.getSession().setAttribute("user", nameId);
            PrintWriter out = page(resp, "Logged in");
            // Every value from the Response goes through escape before reaching the HTML, so a
            // null session index or relay state prints as empty.
            out.println("<p>User: " + escape(nameId) + "</p><p>IdP: " + escape(idpEntityId) + "</p><p>Session index: " + escape(sessionIndex) + "</p>");
            out.println("<p>Relay state: " + escape(info.getRelayState()) + "</p><ul>");
            for (Map.Entry<String, List<String>> attribute : info.getAttributes().entrySet()) {
                out.println("<li>" + escape(attribute.getKey()) + ": " + escape(String.join(", ", attribute.getValue())) + "</li>");
            }
            out.println("</ul></body></html>");
        }

        @Override
        public void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The cast holds for trackers from Trackers, which only creates
            // DummyAuthenticationTracker instances; a tracker of another class would throw
            // ClassCastException.
            DummyAuthenticationTracker dummy = (DummyAuthenticationTracker) tracker;
            page(resp, "Additional authentication").println("<p>" + dummy.getStatus() + ": " + escape(dummy.getStatusMessage()) + "</p></body></html>");
        }

        @Override
        public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
            // getSession(false) avoids creating a session only to invalidate it; with no session
            // the method does nothing.
            if (req.getSession(false) != null) {
                req.getSession(false).invalidate();
            }
        }

        @Override
        public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages)
                throws IOException {
            PrintWriter out = page(resp, "Logged out");
            // Each message prints as its type's enum name, e.g. "warning: ...", and an empty list
            // leaves only the heading.
            for (LogoutPageMessage message : messages) {
                out.println("<p>" + message.getType() + ": " + escape(message.getMessage()) + "</p>");
            }
            out.println("</body></html>");
        }

        private static PrintWriter page(HttpServletResponse resp, String title) throws IOException {
            // The charset is set before getWriter so the writer encodes as UTF-8. The title goes
            // in unescaped, and the body is left open for the caller to close with
            // "</body></html>".
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            out.println("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>");
            return out;
        }

        private static String escape(String text) {
            // Null becomes the empty string. The ampersand is replaced first so the entities added
            // by later replacements are not escaped again: "a<b" becomes "a&lt;b", whereas
            // replacing & last would yield "a&amp;lt;b".
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    /** Keeps the trackers in memory. */
    static class Trackers implements SAMLAuthenticationTrackerRepository<DummyAuthenticationTracker> {
        /**
         * ConcurrentHashMap because servlet requests run on several threads at once; keys are each
         * tracker's own ID.
         */
        private final Map<String, DummyAuthenticationTracker> byId = new ConcurrentHashMap<>();

        @Override
        public DummyAuthenticationTracker create() {
            DummyAuthenticationTracker tracker = new DummyAuthenticationTracker();
            // Stored under the tracker's own ID, so get with that ID returns this same instance.
            byId.put(tracker.getTrackerId(), tracker);
            return tracker;
        }

        @Override
        public DummyAuthenticationTracker get(String trackerId, boolean createIfMissing) {
            DummyAuthenticationTracker tracker = byId.get(trackerId);
            // On a miss with createIfMissing, the new tracker is stored under the ID it reports,
            // not under trackerId, so get("x", true) for an unknown "x" returns a tracker keyed
            // differently. On a miss without it, the result is null.
            return tracker == null && createIfMissing ? create() : tracker;
        }

        @Override
        public DummyAuthenticationTracker getBySamlRequestId(String samlRequestId) {
            return find(samlRequestId, DummyAuthenticationTracker::getSamlRequestId);
        }

        @Override
        public DummyAuthenticationTracker getBySamlLogoutRequestId(String samlLogoutRequestId) {
            return find(samlLogoutRequestId, DummyAuthenticationTracker::getSamlLogoutRequestId);
        }

        private DummyAuthenticationTracker find(String id, Function<DummyAuthenticationTracker, String> key) {
            // A linear scan over all trackers comparing the chosen field with Objects.equals; it
            // returns null when none matches. The map's iteration order is unspecified, so which
            // of several matches comes back is not fixed.
            return byId.values().stream().filter(tracker -> Objects.equals(id, key.apply(tracker))).findFirst().orElse(null);
        }
    }

    static class Configuration implements SAMLWrapperConfiguration {
        private final String baseUrl;
        private final CertificateAndKey spKey;
        private final List<SAMLWrapperIdpConfiguration> idps;

        Configuration(String baseUrl, CertificateAndKey spKey, List<SAMLWrapperIdpConfiguration> idps) {
            this.baseUrl = baseUrl;
            this.spKey = spKey;
            this.idps = idps;
        }

        public String getCertificatePEM() { return spKey.getCertificatePEM(); }
        public String getPrivateKeyPEM() { return spKey.getPrivateKeyPEM(); }
        public String getEntityId() { return baseUrl + "/metadata"; }
        /**
         * POST and Redirect share the one "/saml" endpoint, which HostServlet hands to
         * handleSAMLMessage.
         */
        public String getPostBindingURL() { return baseUrl + "/saml"; }
        public String getRedirectBindingURL() { return baseUrl + "/saml"; }
        public Collection<SAMLWrapperIdpConfiguration> getIdPConfigurations() { return idps; }
        public int getClockSkew() { return 60; }
        public boolean isEnforceResponseValidityDates() { return true; }
        public boolean isEnforceResponseIDUniqueness() { return true; }
        /**
         * Borrows the empty metadata information: an organization with no entries and an empty
         * list.
         */
        public MetadataInformation getMetadataInformation() { return new EmptySAMLWrapperConfiguration().getMetadataInformation(); }
        public boolean isIncludeLogoutUrlInMetadata() { return true; }
        public boolean isIncludeSigningCertificateInMetadata() { return true; }
        public boolean isIncludeEncryptionCertificateInMetadata() { return true; }
    }

    /** The one IdP, filled from its metadata: signed requests, single logout when it has an SLO URL. */
    static class IdpFromMetadata implements SAMLWrapperIdpConfiguration {
        private final IdPMetadata metadata;

        IdpFromMetadata(IdPMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * As the only IdP, id 1 and weight 1 make it the lowest-weight IdP, the one used when a
         * login names none.
         */
        public int getId() { return 1; }
        public int getWeight() { return 1; }
        public String getName() { return metadata.getEntityId(); }
        public String getEntityId() { return metadata.getEntityId(); }
        public String getPostBindingURL() { return metadata.getSsoPostUrl(); }
        public String getPostBindingLogoutURL() { return metadata.getSloPostUrl(); }
        public String getPostBindingLogoutResponseURL() { return metadata.getSloPostResponseUrl(); }
        public String getRedirectBindingURL() { return metadata.getSsoRedirectUrl(); }
        public String getRedirectBindingLogoutURL() { return metadata.getSloRedirectUrl(); }
        public String getRedirectBindingLogoutResponseURL() { return metadata.getSloRedirectResponseUrl(); }
        public Collection<String> getCertificatePEMs() { return metadata.getSigningCertificates(); }
        public boolean isSignRequests() { return true; }
        /**
         * Single logout is on when the metadata names a logout URL for either binding; the
         * response URLs play no part.
         */
        public boolean isEnableSingleLogout() { return metadata.getSloRedirectUrl() != null || metadata.getSloPostUrl() != null; }
        /**
         * Redirect is chosen whenever the metadata gives a Redirect SSO URL, otherwise POST, even
         * if no POST URL is given either. The logout binding below follows the same rule with the
         * SLO URLs.
         */
        public Binding getSelectedLoginBinding() { return metadata.getSsoRedirectUrl() != null ? Binding.REDIRECT : Binding.POST; }
        public Binding getSelectedLogoutBinding() { return metadata.getSloRedirectUrl() != null ? Binding.REDIRECT : Binding.POST; }
        public ProtocolBindingOfResponse getProtocolBindingOfResponse() { return ProtocolBindingOfResponse.POST; }
        public NameIdFormat getNameIdFormatInRequest() { return NameIdFormat.UNSPECIFIED; }
        /**
         * Null means the default parameter name "RelayState", per the interface.
         */
        public String getRelayStateParameterName() { return null; }
        public boolean isAcceptUnsignedLogoutResponse() { return false; }
        public boolean isAcceptUnsignedLogoutRequest() { return false; }
        public boolean isAcceptLogoutRequestWithoutSessionIndex() { return false; }
        public boolean isUseUrlFromRequest() { return false; }
        public boolean isSendLogoutResponseAfterLogoutRequest() { return true; }
        public boolean isCheckCertificateValidity() { return true; }
        public AuthnContextComparisonType getAuthnContextComparisonType() { return null; }
        public List<String> getAuthnContextClassRefs() { return Collections.emptyList(); }
        public List<String> getAuthnContextDeclRefs() { return Collections.emptyList(); }
    }
}
