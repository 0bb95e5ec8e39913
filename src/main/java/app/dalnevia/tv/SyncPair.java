/*
 * Runs one side of a commit-then-reveal ECDH pairing: the constructor makes a P-256 key pair, a
 * 16-byte random nonce and a SHA-256 commitment over the encoded key and nonce. The caller stores
 * the peer's commitment in theirCommit, then passes the peer's revealed key and nonce to
 * revealed(), which checks them, builds the shared transcript and derives box from the ECDH
 * secret. number() reads the transcript, so it works only after revealed().
 */
package app.dalnevia.tv;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.KeyAgreement;

/** ECDH P-256 pairing with commitments. Both ends show a six-digit number
 *  derived from the shared transcript.
 */
public final class SyncPair
{
	/**
	 * Decides whose fields come first in the transcript; the two ends need opposite values or
	 * their transcripts differ.
	 */
	public final boolean asker;

	public final KeyPair keys;
	public final byte[] mine;
	public final byte[] nonce;
	public final byte[] commit;

	public byte[] theirCommit;
	public byte[] theirs;
	public byte[] transcript;
	public byte[] box;

	public SyncPair(boolean asker)
		throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		this.asker = asker;
		KeyPairGenerator keygen = KeyPairGenerator.getInstance("EC");
		keygen.initialize(new ECGenParameterSpec("secp256r1"));
		keys = keygen.generateKeyPair();
		mine = keys.getPublic().getEncoded();
		nonce = new byte[16];
		SyncCrypto.Holder.RANDOM.nextBytes(nonce);
		commit = Ui.sha256(new byte[][] {mine, nonce});
	}

	public String number()
	{
		// the first four bytes of the derived tag, as six digits
		byte[] tag = Ui.derive("dalnevia-link-number", transcript);
		// The tag's first four bytes are read as an unsigned int, so 0xFFFFFFFF gives 4294967295 %
		// 1000000 = 967295, shown as "967 295"; small values keep their zeros, as 5042 becomes
		// "005 042".
		int n = (int) ((ByteBuffer.wrap(tag).getInt() & 0xffffffffL) % 1_000_000L);
		return String.format(Locale.US, "%03d %03d", n / 1000, n % 1000);
	}

	public void revealed(String theyB64, String theirNonceHex) throws GeneralSecurityException
	{
		byte[] they = Base64.decode(theyB64, Base64.NO_WRAP);
		byte[] theirNonce = Ui.unhex(theirNonceHex);
		// theirCommit must already hold the peer's commitment, or the check fails.
		if (!MessageDigest.isEqual(Ui.sha256(new byte[][] {they, theirNonce}), theirCommit))
		{
			throw new GeneralSecurityException("not what it committed to");
		}
		theirs = they;

		// fixed order so both ends hash the same bytes.
		byte[][] ours = {commit, mine, nonce};
		byte[][] others = {theirCommit, they, theirNonce};
		// With asker true the hash covers our commit, their commit, our key, their key, our nonce,
		// their nonce; the other end swaps roles and hashes the same order.
		byte[][] first = asker ? ours : others;
		byte[][] second = asker ? others : ours;
		transcript = Ui.sha256(
			first[0], second[0],
			first[1], second[1],
			first[2], second[2]
		);

		PrivateKey priv = keys.getPrivate();
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(priv);
		KeyFactory kf = KeyFactory.getInstance("EC");
		PublicKey them = kf.generatePublic(new X509EncodedKeySpec(theirs));
		ka.doPhase(them, true);
		byte[] secret = ka.generateSecret();
		box = Ui.derive("dalnevia-link-box|" + Ui.hex(transcript), secret);
	}
}
