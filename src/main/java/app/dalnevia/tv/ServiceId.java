/*
 * Each supported service has a storage id, used in keys such as summary_<id>, and a display label.
 * fromId returns null for an unknown or null id.
 */
package app.dalnevia.tv;

public enum ServiceId {
    REAL_DEBRID("real_debrid", "Real-Debrid"),
    TORBOX("torbox", "TorBox"),
    PREMIUMIZE("premiumize", "Premiumize");

    public final String id;
    public final String label;

    ServiceId(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public static ServiceId fromId(String id) {
        for (ServiceId service : values()) if (service.id.equals(id)) return service;
        return null;
    }
}
