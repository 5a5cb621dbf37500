// Stand-in for NoCheatPlus's check types: ALL and a few checks.
package fr.neatmonster.nocheatplus.checks;

public enum CheckType { ALL, BLOCKBREAK_FASTBREAK, COMBINED_IMPROBABLE, FIGHT_REACH, FIGHT_SPEED, MOVING_NOFALL, MOVING_SURVIVALFLY }
