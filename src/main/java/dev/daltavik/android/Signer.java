/*
 * Build and signer identity texts for the About chip and the readiness report: the fixed build
 * values, and the SHA-256 of each certificate the APK is signed with. Display only: nothing
 * depends on these texts.
 */
package dev.daltavik.android;

final class Signer {
    private Signer() {}

    /** "version+commit" and, when asked, the branch: e.g. "0.3.55-preview+15966b9a3fde (handover-release-preview)". */
    static String buildId(boolean withBranch, String version, String commit, String extra, String branch) {
        return version + "+" + commit + (extra == null || extra.isEmpty() ? "" : "." + extra)
                + (withBranch && branch != null && !branch.isEmpty() ? " (" + branch + ")" : "");
    }

    static String buildTag(boolean withV, String buildId) {
        return (withV ? "v" : "") + buildId;
    }

    /** The first 12 hex digits of the first signer's hash, "+N" for more signers; "unsigned" for none. */
    static String shortId(String[] signerHashes) {
        if (signerHashes == null || signerHashes.length == 0) return "unsigned";
        String first = signerHashes[0];
        return first.substring(0, Math.min(12, first.length()))
                + (signerHashes.length > 1 ? " +" + (signerHashes.length - 1) : "");
    }

    static String tag(String buildTag, boolean withSigner, String[] signerHashes) {
        return withSigner ? buildTag + " · " + shortId(signerHashes) : buildTag;
    }

    static String sha256(byte[] certificate) {
        java.security.MessageDigest d = Nup.sha256();
        return SaveZip.hex(d.digest(certificate));
    }
}
