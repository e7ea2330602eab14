/**
 * Plans enemy moves by reading and writing the unit and base tables held by the shared game
 * screen. Each call resets per-pass flags, compares idle enemy strength with the strength of units
 * whose row 8 is 1, then picks the base nearest the first idle unit and sends every idle unit
 * there.
 */
public final class EnemyPlanner {
    private GameScreen game;

    public EnemyPlanner(GameScreen game) {
        this.game = game;
    }

    // Sends the idle enemy units at the nearest flag the enemy does not hold; pass 0 opens the turn
    final boolean plan(int pass) {
        int[][] units = this.game.units;
        int[][] bases = this.game.bases;
        // Only pass 0 advances the turn and clears row 20, so later passes skip units already sent
        // this turn.
        if (pass == 0) {
            this.game.turn++;
            for (int unit = 0; unit < this.game.maxUnits; unit++) {
                units[20][unit] = 0;
            }
        }
        // Row 26 is cleared on every pass, so it marks just the units sent by this pass.
        for (int unit = 0; unit < this.game.maxUnits; unit++) {
            units[26][unit] = 0;
        }
        int idleStrength = this.game.countIdleEnemyStrength();
        if (this.game.idleEnemyCount == 0) {
            return false;
        }
        int playerStrength = 0;
        int first = -1;
        for (int unit = 0; unit < this.game.maxUnits; unit++) {
            if (units[0][unit] > 0 && units[8][unit] == 1) {
                playerStrength += this.game.unitStrength(unit);
            }
            if (first < 0 && isIdle(unit)) {
                first = unit;
            }
        }
        // The aggressive flag is only set here, never cleared.
        if (idleStrength > playerStrength) {
            this.game.aggressiveAi = true;
        }
        int target = -1;
        int bestDistance = 0;
        // Distance is measured from the first idle unit only. Because the comparison is strict, a
        // tie keeps the lower-numbered base.
        for (int base = 0; base < this.game.maxBases; base++) {
            if (bases[0][base] > 0 && bases[5][base] != 2) {
                int dist = this.game.distance(Math.abs(bases[9][base] - units[1][first]),
                        Math.abs(bases[10][base] - units[2][first]));
                if (target < 0 || dist < bestDistance) {
                    target = base;
                    bestDistance = dist;
                }
            }
        }
        if (target < 0) {
            return false;
        }
        for (int unit = 0; unit < this.game.maxUnits; unit++) {
            if (isIdle(unit)) {
                units[3][unit] = bases[9][target];
                units[4][unit] = bases[10][target];
                // Setting row 20 makes isIdle reject these units until the next pass 0.
                units[20][unit] = 1;
                units[26][unit] = 1;
            }
        }
        return true;
    }

    private final boolean isIdle(int unit) {
        return this.game.units[20][unit] == 0 && this.game.isIdleEnemy(unit);
    }
}
