// Stand-in for NoCheatPlus's view of a violation: its total violation level.
package fr.neatmonster.nocheatplus.checks.access;

public interface IViolationInfo {
    double getTotalVl();
}
