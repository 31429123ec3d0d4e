package unnamed;

/** Names of the unit specials, by Unit.specialType (0 = none). */
public final class TypeNames {
	public static final String[] names = {
		"", "Double shot", "", "Repair", "Shock wave", "Jammer", "Camouflage", "Overload", "Flare", "EMP",
		"Reinforce", "Smoke", "Hit and run", "Sabotage", "Training", "Quick reload", "Dig in", "", "Hijack",
		"Armour breaker"
	};
}
