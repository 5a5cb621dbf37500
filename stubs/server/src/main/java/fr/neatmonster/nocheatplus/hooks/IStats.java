// Stand-in for NoCheatPlus's marker for hooks that only observe statistics.
package fr.neatmonster.nocheatplus.hooks;

public interface IStats {}
