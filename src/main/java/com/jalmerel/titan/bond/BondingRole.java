/*
 * Roles assigned to bonding profiles; langKey turns GUARDIAN into "bond.huntik.role.guardian".
 */
package com.jalmerel.titan.bond;

import java.util.Locale;

public enum BondingRole {
   WARRIOR,
   GUARDIAN,
   ASSASSIN,
   SCOUT,
   TRANSPORT,
   SORCERER,
   CONTROLLER,
   SUPPORT,
   LEGENDARY;

   public String langKey() {
      return "bond.huntik.role." + this.name().toLowerCase(Locale.ROOT);
   }
}
