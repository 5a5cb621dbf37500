// Stand-in for a Grim check: its name and the flagged player's violations.
package ac.grim.grimac.api;

public class AbstractCheck {
    private final String name;
    private final double violations;

    public AbstractCheck(String name, double violations) {
        this.name = name;
        this.violations = violations;
    }

    public String getCheckName() { return name; }
    public double getViolations() { return violations; }
}
