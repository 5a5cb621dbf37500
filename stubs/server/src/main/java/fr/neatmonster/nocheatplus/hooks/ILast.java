// Stand-in for NoCheatPlus's marker for hooks that are called after the others.
package fr.neatmonster.nocheatplus.hooks;

public interface ILast {}
