// Stand-in for the Paper API: the ban list types a server keeps; this stand-in keeps the profile list only.
package io.papermc.paper.ban;

public enum BanListType { PROFILE }
