/*
 * Generates RSA key pairs and self-signed X.509 certificates, writes them as PEM text, reads them
 * back and checks whether a certificate and a private key belong together, using Bouncy Castle.
 * The one-argument createCertificate chains createKeyPair, the three-argument createCertificate
 * and both PEM writers. The read methods go the other way: certificate text is normalized first,
 * and then a Reader is handed to PEMParser. check reads both PEM strings and round-trips a fixed
 * byte string through RSA encryption with the certificate's public key and decryption with the
 * private key. Crypto and I/O failures are wrapped in CertUtilException, except in check, which
 * records them in its result instead of throwing.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.CertificateCheckResultBuilder;
import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for handling X509 Certificates and private keys in
 * DER-encoded Base64 (PEM)-format.
 */
public class CertUtilImpl implements CertUtil {

	/**
	 * Use SHA256 and RSA (== SHA256withRSA) as default signature algorithm. 
	 */
	public final static String SIGNATURE_ALGORITHM = "SHA256withRSA";
	
	/**
	 * Number of years that the certificate is valid.
	 */
	public final static int YEARS_VALID = 10;
	
	/**
	 * Size of the RSA key in bit.
	 */
	public final static int KEY_SIZE = 2048;
	
	/**
	 * Shared by all instances and by both certificate creation and reading; it turns a Bouncy
	 * Castle certificate holder into a java.security X509Certificate.
	 */
	private static final JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider());
	/**
	 * Turns a parsed PrivateKeyInfo into a JCA PrivateKey with the default provider, for every key
	 * form that readPrivateKey accepts.
	 */
	private final JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
	private static final Logger logger = LoggerFactory.getLogger(CertUtilImpl.class);	
	
	public static final String BEGIN = "-----BEGIN ";
	public static final String END = "-----END ";
	/**
	 * The header ends with a newline and the footer starts with one, so markers added around a
	 * bare Base64 body land on their own lines.
	 */
	public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
	public static final String END_CERTIFICATE = "\n-----END CERTIFICATE-----"; 
		
	/**
	 * Returns the new certificate and its private key both as objects and as PEM text; each call
	 * makes a fresh 2048-bit pair.
	 */
	public CertificateAndKey createCertificate(String subject) throws CertUtilException {	
		KeyPair keyPair = createKeyPair();
		X509Certificate certificate = createCertificate(keyPair, subject);	
		return new CertificateAndKey(certificate, getPEM(certificate), keyPair.getPrivate(), encodeBase64(keyPair.getPrivate()));
	} // createCertificate


	public X509Certificate createCertificate(KeyPair keyPair, String subject) throws CertUtilException {
		return createCertificate(keyPair.getPublic(), keyPair.getPrivate(), subject);
	} // createCertificate

	/**
	 * Creates a self-signed certificate: the subject is also used as issuer.
	 */
	public X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subject) throws CertUtilException {
		// Validity starts at the current instant, with no backdating.
		Date notBefore = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(notBefore);
		// Adds ten calendar years, keeping the time of day, so notAfter is the same moment ten
		// years on.
		cal.add(Calendar.YEAR, YEARS_VALID);
		Date notAfter = cal.getTime();

		// The subject must parse as an X.500 distinguished name such as "CN=test"; the same name
		// is used as both issuer and subject.
		X500Name issuer = new X500Name(subject);
		// The serial is the current time in milliseconds, so two certificates built in the same
		// millisecond share a serial.
		BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
		// getEncoded yields the DER SubjectPublicKeyInfo, which is parsed back into the Bouncy
		// Castle form the builder needs.
		SubjectPublicKeyInfo publicKeyInfo =  SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		
		X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
				issuer, serial, notBefore, notAfter, issuer, publicKeyInfo);

		ContentSigner signer = null;
		
		try {
			// The private key signs the certificate, so it must suit the RSA signature algorithm.
			signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider(new BouncyCastleProvider()).build(privateKey);
		} catch (OperatorCreationException e) {
			throw new CertUtilException(e, null);
		}

		// Signs the to-be-signed certificate data with the private key.
		X509CertificateHolder holder = certificateBuilder.build(signer);

		try {
			return certConverter.getCertificate(holder);
		} catch (CertificateException e) {
			throw new CertUtilException(e, null);
		}
		
	} // createCertificate

	
	public KeyPair createKeyPair() throws CertUtilException {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// A new SecureRandom is created on each call to seed generation.
			keyGen.initialize(KEY_SIZE, new SecureRandom());
			return keyGen.generateKeyPair();
		} catch(NoSuchAlgorithmException e) {
			throw new CertUtilException(e, null);
		}
	} // createKeyPair
	
	/**
	 * JcaPEMWriter buffers its output, so close must run before toString; otherwise the
	 * StringWriter may hold incomplete text.
	 */
	public String encodeBase64(PrivateKey privateKey) throws CertUtilException {
		StringWriter stringWriter = new StringWriter();
		JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);		
		try {
			pemWriter.writeObject(privateKey);
			pemWriter.close();
		} catch (IOException e) {
			throw new CertUtilException(e, null);
		}
		return stringWriter.toString();
	} // encodeBase64

	/**
	 * Same write-close-read order as encodeBase64, applied to a certificate.
	 */
	public String getPEM(X509Certificate cert) throws CertUtilException {
		StringWriter writer = new StringWriter();
		JcaPEMWriter pemWriter = new JcaPEMWriter(writer);		
		
		try {
			pemWriter.writeObject(cert);
			pemWriter.close();
			return writer.toString();
		} catch (IOException e) {
			throw new CertUtilException(e, null);
		}
	} // getPEM
	
	@Override
	public X509Certificate readCertificate(String pemString) throws CertUtilException {
		// Leading and trailing whitespace is trimmed first, so that "^" and "$" below find a
		// header and footer that are present.
		String pemStringWithLines = pemString.trim();
		// Check first line of the certificate
		Pattern patternBegin = Pattern.compile("^-+BEGIN CERTIFICATE-+");
		Matcher matcherBegin = patternBegin.matcher(pemStringWithLines);
		// A missing header is prepended. An existing run of dashes around BEGIN CERTIFICATE is
		// replaced by the canonical header, so variants such as "---BEGIN CERTIFICATE---" are
		// normalized.
		if( !matcherBegin.find() ) pemStringWithLines = BEGIN_CERTIFICATE + pemStringWithLines;
		else pemStringWithLines = matcherBegin.replaceAll(BEGIN_CERTIFICATE);
		// Check last line of the certificate
		Pattern patternEnd = Pattern.compile("-+END CERTIFICATE-+$");
		// Without MULTILINE, "$" matches only at the end of the trimmed text, so a footer followed
		// by more text is not found and another footer is appended.
		Matcher matcherEnd = patternEnd.matcher(pemStringWithLines);
		// The footer is appended or normalized the same way.
		if( !matcherEnd.find() ) pemStringWithLines = pemStringWithLines + END_CERTIFICATE;
		else pemStringWithLines = matcherEnd.replaceAll(END_CERTIFICATE);
		// Example: a bare body "MIIB..." becomes "-----BEGIN CERTIFICATE-----\nMIIB...\n-----END
		// CERTIFICATE-----" before parsing.
		StringReader stringReader = new StringReader(pemStringWithLines);
		return readCertificate(stringReader);
	}

	public X509Certificate readCertificate(Reader reader) throws CertUtilException {
		
		PEMParser pr;
		try {
			pr = new PEMParser(reader);			
			// Only the first PEM object is read, and anything after it is ignored; closing the
			// parser also closes the given reader.
			Object readObject = pr.readObject();
			pr.close();
			
			// readObject returns null when the input holds no PEM block, for example empty text.
			if( null == readObject ) throw new CertUtilException("PEMParser returned null", null);
			
			logger.debug("Object read from PEM is a {}", readObject.getClass().getCanonicalName());
			
			// A well-formed PEM of another kind, such as a private key, is rejected here with its
			// type in the message.
			if(!(readObject instanceof X509CertificateHolder)) throw new CertUtilException("Read Object is no X509CertificateHolder but a " + readObject.getClass().getCanonicalName(), null);
			return certConverter.getCertificate((X509CertificateHolder) readObject);
			
		} catch (IOException e) {
			throw new CertUtilException(e, null);
		} catch (CertificateException e) {
			throw new CertUtilException(e, null);
		}		
		
	} // readCertificate

	
	
	/**
	 * Passes a null password, so it suits unencrypted keys.
	 */
	public PrivateKey readPrivateKey(String base64) throws CertUtilException {
		return readPrivateKey(base64, null);
	} // readPrivateKey

	@Override
	public PrivateKey readPrivateKey(String pemString, String password) throws CertUtilException {
		return readPrivateKey(new StringReader(pemString), password);
	}
	
	public PrivateKey readPrivateKey(Reader reader, String password) throws CertUtilException {
		
		PEMParser pr;
		try {
			pr = new PEMParser(reader);			
			Object readObject = pr.readObject();
			pr.close();
			
			if( null == readObject ) throw new CertUtilException("PEMParser returned null", null);
			
			logger.debug("Object read from PEM is a {}", readObject.getClass().getCanonicalName());

			
			// PKCS#8 "PRIVATE KEY" text parses to PrivateKeyInfo, a traditional OpenSSL key to
			// PEMKeyPair, and an OpenSSL key with encryption headers to PEMEncryptedKeyPair; any
			// other object, such as encrypted PKCS#8, reaches the final else.
			if(readObject instanceof PrivateKeyInfo) {
				return keyConverter.getPrivateKey((PrivateKeyInfo) readObject);
			} else if(readObject instanceof PEMEncryptedKeyPair) {
				PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) readObject;
				PEMDecryptorProvider decProvider = new BcPEMDecryptorProvider(password.toCharArray());				
				try {
					// Decryption errors reported as EncryptionException, for example from a wrong
					// password, are wrapped in CertUtilException.
					PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(decProvider);
					return keyConverter.getPrivateKey(keyPair.getPrivateKeyInfo());
				} catch(EncryptionException e) {
					throw new CertUtilException(e, null);
				}
			} else if(readObject instanceof PEMKeyPair) {
				return keyConverter.getPrivateKey(((PEMKeyPair) readObject).getPrivateKeyInfo());
			} else {
				throw new CertUtilException("Read Object is no PrivateKeyInfo or PEMEncryptedKeyPair but a " + readObject.getClass().getCanonicalName(), null);
			}
			
		} catch (IOException e) {
			throw new CertUtilException(e, null);
		}
		
	} // readPrivateKey


	/**
	 * Never throws a checked exception; every outcome, including parse errors, is recorded on the
	 * builder and returned.
	 */
	public CertificateCheckResult check(String certificatePEM, String privateKeyPEM) {
		CertificateCheckResultBuilder checkBuilder = new CertificateCheckResultBuilder();
		// Is it set at all?
		try {
			// A null or blank certificate is invalid and returns at once, without looking at the
			// key.
			if(certificatePEM == null || certificatePEM.trim().isEmpty()) {
				checkBuilder.noCertSet();
				checkBuilder.inValid();
				return checkBuilder.build();
			}
			checkBuilder.certSet();
			// Are the certificates valid?
			X509Certificate cert = readCertificate(certificatePEM);
			// The certificate's toString text is passed to the result as its readable description.
			checkBuilder.readable(cert.toString());
			// The certificate is marked valid once it parses; a later inValid call in the key
			// branch or the catch block follows this one when the key does not match or fails.
			checkBuilder.valid();
			// Do they match?
			if(privateKeyPEM == null || privateKeyPEM.trim().isEmpty()) {
				// We are done
				checkBuilder.noPrivateKey();
			}
			else {
				// Is it valid?
				checkBuilder.privateKey();
				// The key is read without a password.
				PrivateKey privateKey = readPrivateKey(privateKeyPEM);
				PublicKey publicKey = cert.getPublicKey();
				// Encrypt with public key, decrypt with private key
				final Cipher encCipher = Cipher.getInstance("RSA");
				encCipher.init(Cipher.ENCRYPT_MODE, publicKey);
				// ASCII-only text, encrypted and then compared against this same array.
				byte[] source = "thisIsAtestString".getBytes();
				byte[] encrypted = encCipher.doFinal(source);
				final Cipher decCipher = Cipher.getInstance("RSA");
				decCipher.init(Cipher.DECRYPT_MODE, privateKey);
				byte[] decrypted;
				try {
					decrypted = decCipher.doFinal(encrypted);
				} catch (BadPaddingException e) {
					// A key of another pair usually fails the padding check instead of giving
					// other bytes; both mean that the two do not match.
					decrypted = null;
				}
				checkBuilder.privateKey();				
				// Arrays.equals returns false when decrypted is null, so a padding failure is
				// reported as a mismatch.
				if( Arrays.equals(source, decrypted)) checkBuilder.valid();
				else checkBuilder.inValid().message("Certificate and key do not match");				
			} // Private key?
		} catch(Exception e) {
			// Any exception, for example a CertUtilException from an unreadable PEM or a key that
			// is not RSA, is logged and turned into an invalid result whose message is the class
			// name, a colon and the exception text.
			logger.info("Certificate check failed", e);
			checkBuilder.inValid().message(e.getClass().getName() + ": " + e.getMessage());				
		} 
		
		return checkBuilder.build();
	} // check
	
} // class
