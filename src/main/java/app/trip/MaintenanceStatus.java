package app.trip;

/** Maintenance state of a task; the order matters (callers switch on the ordinal). */
public enum MaintenanceStatus {
    UNKNOWN,
    OK,
    SOON,
    DUE
}
