/**
 * Draws a scaled overview of the battle map into main's off-screen buffer and computes unit paths
 * and ownership changes, all by reading and writing the shared arrays and fields of the GameScreen
 * passed to the constructor. drawView tints 10×10 blocks by the owner of any base inside them,
 * overlays units and bases as coloured rectangles when side 1 holds a base with state 101, adds
 * scroll arrows and the outlined view rectangle, then queues the result. computePath fills a cost
 * grid outward from the target and walks downhill from the unit's cell, writing cells into
 * main.pathX/pathY. updateOwnership hands a base to whichever side alone has units next to its
 * flag cell, and claimTile lets a 1×1 unit convert an adjacent side-0 unit and remove itself.
 */
public final class MapView {
    /**
     * Source of every map, unit and base array used here; nothing else is stored in this class
     * except the block overview.
     */
    private GameScreen main;
    /**
     * One owner byte per 10×10 block of map cells, indexed [column][row]; drawView writes into it
     * but never clears it, so a block keeps the last owner recorded for it.
     */
    byte[][] overview;
    int overviewCols;
    int overviewRows;

    public MapView(GameScreen main) {
        this.main = main;
        // Integer division, so a 64-wide map (mapMaxX 63) gives 6 block columns; drawView divides
        // by these counts, so it needs mapMaxX and mapMaxY of at least 10.
        this.overviewCols = this.main.mapMaxX / 10;
        this.overviewRows = this.main.mapMaxY / 10;
        // Two spare entries per axis beyond the block counts.
        this.overview = new byte[this.overviewCols + 2][this.overviewRows + 2];
    }

    // Draws the map overview with the view rectangle placed around (viewX, viewY)
    final void drawView(int viewX, int viewY) {
        // The whole screen is reset to the full clip first, because the arrow drawing further down
        // narrows the clip.
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        this.main.bufferGraphics.setColor(200, 200, 200);
        this.main.bufferGraphics.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
        int blockCols = this.overviewCols;
        int blockRows = this.overviewRows;
        for (int base = 0; base < this.main.maxBases; base++) {
            if (this.main.bases[0][base] > 0) {
                // Scales a base's map x into a block column: a base at x 40 on a map with mapMaxX
                // 63 and 6 blocks lands in column 40*6/64 = 3.
                this.main.markX = (this.main.bases[1][base] * blockCols) / (this.main.mapMaxX + 1);
                this.main.markY = (this.main.bases[2][base] * blockRows) / (this.main.mapMaxY + 1);
                // The base's owner (bases[5]) is recorded for that block; a later base in the same
                // block overwrites an earlier one.
                this.overview[this.main.markX][this.main.markY] = (byte) this.main.bases[5][base];
            }
        }
        boolean showUnits = false;
        // Units and bases are only overlaid when some base has state 101 and belongs to side 1.
        for (int base = 0; base < this.main.maxBases; base++) {
            if ((this.main.bases[0][base] == 101) & (this.main.bases[5][base] == 1)) {
                showUnits = true;
            }
        }
        int px = 0;
        int py = 0;
        int longest = this.main.mapMaxX;
        if (longest < this.main.mapMaxY) {
            longest = this.main.mapMaxY;
        }
        int longSpan = longest + 1;
        int screenSize = this.main.screenWidth;
        if (screenSize > this.main.screenHeight) {
            screenSize = this.main.screenHeight;
        }
        // fitCell is the largest whole cell size at which the longer map axis fits the shorter
        // screen side; e.g. a 176×208 screen and a 64×64 map give 176/64 = 2.
        int fitCell = screenSize / longSpan;
        int cell = fitCell;
        // With mapToggle set the same fitting size is recomputed, so the whole map fits the
        // screen.
        if (this.main.mapToggle) {
            int largest = this.main.mapMaxX;
            if (largest < this.main.mapMaxY) {
                largest = this.main.mapMaxY;
            }
            cell = this.main.screenWidth;
            if (cell > this.main.screenHeight) {
                cell = this.main.screenHeight;
            }
            cell /= largest + 1;
        } else {
            // Otherwise the shorter map axis is stretched over the longer screen side, which
            // usually forces scrolling: 208/64 = 3 in the example.
            int shortest = this.main.mapMaxX;
            int screenLong = this.main.screenWidth;
            if (shortest > this.main.mapMaxY) {
                shortest = this.main.mapMaxY;
            }
            int shortSpan = shortest + 1;
            if (screenLong < this.main.screenHeight) {
                screenLong = this.main.screenHeight;
            }
            cell = screenLong / shortSpan;
            // If the zoomed size equals the fitting size it is bumped by one so the zoomed view
            // still differs from the fitted one.
            cell += cell == fitCell ? 1 : 0;
        }
        // Cells are at least 2 pixels so the unit marks below stay visible.
        if (cell < 2) {
            cell = 2;
        }
        // grow enlarges every unit mark by whatever the cell exceeds 3 pixels; a 5-pixel cell adds
        // 2 to each mark's width and height.
        int grow = cell - 3;
        if (grow < 0) {
            grow = 0;
        }
        int mapWidth = cell * (this.main.mapMaxX + 1);
        int mapHeight = cell * (this.main.mapMaxY + 1);
        // Multiplying and dividing by cell leaves main.viewCols unchanged; the rectangle size in
        // pixels is then that count times cell.
        int viewCols = (this.main.viewCols * cell) / cell;
        int viewWidth = viewCols * cell;
        int viewRows = (this.main.viewRows * cell) / cell;
        int viewHeight = viewRows * cell;
        // shownCols/shownRows count the cells that fit on screen, capped at the whole map when the
        // screen is larger than the scaled map.
        int shownCols = this.main.screenWidth / cell;
        int shownRows = this.main.screenHeight / cell;
        if (this.main.screenWidth > mapWidth) {
            shownCols = mapWidth / cell;
        }
        if (this.main.screenHeight > mapHeight) {
            shownRows = mapHeight / cell;
        }
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        int firstCol = 0;
        int firstRow = 0;
        int side = 0;
        int width = 0;
        int height = 0;
        // Each arrow image is drawn 36 pixels further left than its base position unless scrolling
        // in that direction is possible, which brings a different region of image 1 into the
        // arrow's clip.
        int rightOffset = 36;
        int leftOffset = 36;
        int downOffset = 36;
        int upOffset = 36;
        // lastCol and lastRow are the largest first column/row still leaving a full screen of map;
        // they are 0 when the map fits.
        int lastCol = this.main.mapMaxX - shownCols;
        int lastRow = this.main.mapMaxY - shownRows;
        if (lastCol < 0) {
            lastCol = 0;
        }
        if (lastRow < 0) {
            lastRow = 0;
        }
        // In the left or top half of the map the view position is shifted by one; rectCol and
        // rectRow below subtract one again.
        if (viewX < (this.main.mapMaxX + 1) / 2) {
            viewX++;
        }
        if (viewY < (this.main.mapMaxY + 1) / 2) {
            viewY++;
        }
        // Scrolling starts only once the view rectangle would pass the right edge of the screen;
        // e.g. shownCols 58, viewCols 10, viewX 60 gives 60 - 48 = 12, but 12 + 57 exceeds mapMaxX
        // 63, so firstCol is clamped to 63 - 57 = 6.
        if (viewX > shownCols - viewCols) {
            if ((((shownCols - 1) + viewX) - (shownCols - viewCols)) <= this.main.mapMaxX) {
                firstCol = viewX - (shownCols - viewCols);
            } else {
                firstCol = this.main.mapMaxX - (shownCols - 1);
            }
        }
        // Same rule vertically, with rows in place of columns.
        if (viewY > shownRows - viewRows) {
            if ((((shownRows - 1) + viewY) - (shownRows - viewRows)) <= this.main.mapMaxY) {
                firstRow = viewY - (shownRows - viewRows);
            } else {
                firstRow = this.main.mapMaxY - (shownRows - 1);
            }
        }
        // Block pixel size follows the scaled map, e.g. 64 cells of 3 pixels over 6 blocks gives
        // 192/6 = 32 pixels.
        int blockWidth = mapWidth / this.overviewCols;
        int blockHeight = mapHeight / this.overviewRows;
        // Scroll offset in pixels, subtracted from every block so the block tint moves with the
        // cell grid.
        int scrollX = firstCol * cell;
        int scrollY = firstRow * cell;
        byte row = 0;
        while (row < this.overviewRows) {
            for (byte col = 0; col < this.overviewCols; col++) {
                byte owner = this.overview[col][row];
                // Owners 0, 1 and 2 each have a pale tint; any other value reuses whatever colour
                // was set last.
                if (owner == 0) {
                    this.main.bufferGraphics.setColor(230, 230, 230);
                }
                if (owner == 1) {
                    this.main.bufferGraphics.setColor(255, 170, 170);
                }
                if (owner == 2) {
                    this.main.bufferGraphics.setColor(170, 170, 255);
                }
                // A one-pixel gap separates neighbouring blocks, except after the last column and
                // row.
                int gapW = 1;
                int gapH = 1;
                if (col == this.overviewCols - 1) {
                    gapW = 0;
                }
                if (row == this.overviewRows - 1) {
                    gapH = 0;
                }
                this.main.bufferGraphics.fillRect(((col * blockWidth) - scrollX) + 1, ((row * blockHeight) - scrollY) + 1, blockWidth - gapW, blockHeight - gapH);
            }
            row++;
        }
        // An offset drops to 0 when scrolling in that direction is possible: left/up once the
        // first column/row is past 0, right/down while it is below lastCol/lastRow.
        if (firstCol > 0) {
            leftOffset = 0;
        }
        if (firstRow > 0) {
            upOffset = 0;
        }
        if (firstCol < lastCol) {
            rightOffset = 0;
        }
        if (firstRow < lastRow) {
            downOffset = 0;
        }
        int rightArrowX = 0 + rightOffset;
        // Arrows are 7 pixels deep and 11 long; the fixed offsets (0, 7, 14, 25 and 16/18) pick
        // each arrow's region of image 1, placed so that region falls inside the 7×11 or 11×7
        // clip.
        int arrowShort = 7;
        int arrowLong = 11;
        int leftArrowX = 7 + leftOffset;
        int sideArrowY = 16;
        int downArrowX = 14 + downOffset;
        int downArrowY = 18;
        int upArrowX = 25 + upOffset;
        int upArrowY = 18;
        // Left and right arrows appear only when the scaled map is wider than the screen, each
        // drawn at mid-height under its own clip.
        if (mapWidth > this.main.screenWidth) {
            this.main.bufferGraphics.setClip(this.main.screenWidth - arrowShort, (this.main.screenHeight / 2) - (arrowLong / 2), arrowShort, arrowLong);
            this.main.drawToBuffer(1, (this.main.screenWidth - arrowShort) - rightArrowX, ((this.main.screenHeight / 2) - (arrowLong / 2)) - sideArrowY, 20);
            this.main.bufferGraphics.setClip(0, (this.main.screenHeight / 2) - (arrowLong / 2), arrowShort, arrowLong);
            this.main.drawToBuffer(1, 0 - leftArrowX, ((this.main.screenHeight / 2) - (arrowLong / 2)) - sideArrowY, 20);
        }
        // Up and down arrows appear only when the scaled map is taller than the screen.
        if (mapHeight > this.main.screenHeight) {
            this.main.bufferGraphics.setClip((this.main.screenWidth / 2) - (arrowLong / 2), 0, arrowLong, arrowShort);
            this.main.drawToBuffer(1, ((this.main.screenWidth / 2) - (arrowLong / 2)) - upArrowX, 0 - upArrowY, 20);
            this.main.bufferGraphics.setClip((this.main.screenWidth / 2) - (arrowLong / 2), this.main.screenHeight - arrowShort, 11, 7);
            this.main.drawToBuffer(1, ((this.main.screenWidth / 2) - (arrowLong / 2)) - downArrowX, this.main.screenHeight - arrowShort - downArrowY, 20);
        }
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        // Walks the visible cells row by row; px and py track the cell's pixel corner, starting at
        // 0 because firstCol/firstRow already account for scrolling.
        for (int cellRow = 0; cellRow < shownRows; cellRow++) {
            for (int cellCol = 0; cellCol < shownCols; cellCol++) {
                int mapX = cellCol + firstCol;
                int mapY = cellRow + firstRow;
                byte occupant = 0;
                // Cells outside the map read as empty (0).
                if ((mapX >= 0) & (mapX <= this.main.mapMaxX) & (mapY >= 0) & (mapY <= this.main.mapMaxY)) {
                    occupant = this.main.occupancy[mapX][mapY];
                }
                // Occupancy codes: 1..maxUnits is unit code-1, 64 upwards is base code-64 and 96
                // upwards is base code-96; anything else is left blank.
                if ((occupant > 0) & (occupant - 1 < this.main.maxUnits)
                        || (occupant >= 64) & (occupant - 64 < this.main.maxBases)
                        || (occupant >= 96) & (occupant - 96 < this.main.maxBases)) {
                    if ((occupant > 0) & (occupant - 1 < this.main.maxUnits)) {
                        width = Math.abs(this.main.units[6][occupant - 1]);
                        height = Math.abs(this.main.units[7][occupant - 1]);
                        side = this.main.units[8][occupant - 1];
                    }
                    if ((occupant >= 64) & (occupant - 64 < this.main.maxBases)) {
                        width = Math.abs(this.main.bases[3][occupant - 64]);
                        height = Math.abs(this.main.bases[4][occupant - 64]);
                        side = this.main.bases[5][occupant - 64];
                    }
                    // The checks run in order and a later match overwrites the earlier one, so a
                    // code of 96 or more that also fits the 64 range is read as base code-96.
                    if ((occupant >= 96) & (occupant - 96 < this.main.maxBases)) {
                        width = Math.abs(this.main.bases[3][occupant - 96]);
                        height = Math.abs(this.main.bases[4][occupant - 96]);
                        side = this.main.bases[5][occupant - 96];
                    }
                    // Footprint sizes are taken as absolute values, enlarged by grow, raised from
                    // 1 to 2 and capped at one cell; a 1×1 unit in a 5-pixel cell is drawn 3×3.
                    int drawWidth = width + grow;
                    height += grow;
                    if (drawWidth == 1) {
                        drawWidth = 2;
                    }
                    if (height == 1) {
                        height = 2;
                    }
                    if (drawWidth > cell) {
                        drawWidth = cell;
                    }
                    if (height > cell) {
                        height = cell;
                    }
                    // Side 0 is grey, 1 red, 2 blue; other sides keep the previous colour.
                    switch (side) {
                        case 0:
                            this.main.bufferGraphics.setColor(100, 100, 100);
                            break;
                        case 1:
                            this.main.bufferGraphics.setColor(255, 0, 0);
                            break;
                        case 2:
                            this.main.bufferGraphics.setColor(0, 0, 255);
                            break;
                    }
                    if (showUnits) {
                        this.main.bufferGraphics.fillRect(px, py, drawWidth, height);
                    }
                }
                // px advances for every cell, empty or not, so marks stay aligned with the grid.
                px += cell;
            }
            px = 0;
            py += cell;
        }
        int shiftX = 0;
        int shiftY = 0;
        // rectCol/rectRow are the view position minus the earlier shift, moved back
        // (shiftX/shiftY) so the rectangle ends inside the shown cells; e.g. rectCol 59, viewCols
        // 10, shownCols 58 gives shiftX 11.
        int rectCol = viewX - 1;
        int rectRow = viewY - 1;
        if ((rectCol + viewCols) > shownCols) {
            shiftX = (rectCol + viewCols) - shownCols;
        }
        if ((rectRow + viewRows) > shownRows) {
            shiftY = (rectRow + viewRows) - shownRows;
        }
        this.main.bufferGraphics.setColor(0, 0, 0);
        // A black copy one pixel down and right sits under the green outline as a shadow.
        this.main.bufferGraphics.drawRect(((rectCol - shiftX) * cell) + 1, ((rectRow - shiftY) * cell) + 1, viewWidth, viewHeight);
        this.main.bufferGraphics.setColor(0, 255, 0);
        this.main.bufferGraphics.drawRect((rectCol - shiftX) * cell, (rectRow - shiftY) * cell, viewWidth, viewHeight);
        // The finished buffer is queued at full-screen clip together with image 10 at the origin.
        this.main.queueClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        this.main.queueImage(10, 0, 0, 20);
    }

    /**
     * Cost codes: 127 wall or border, 126 free and not yet reached, 125 the unit's cell, smaller
     * values the fill distance from the target; grid indices are map coordinates plus one so
     * neighbour lookups never leave the array.
     */
    public final void computePath() {
        // Builds a path from the unit's cell towards the target
        // and stores it in pathX / pathY
        this.main.lineStep = 0;
        // Two extra rows and columns give the one-cell border of 127 on every side.
        int cost[][] = new int[this.main.mapMaxX + 3][this.main.mapMaxY + 3];

        // startX/startY move along the path as it is built; lineStartX/Y is where the current
        // straight-line plot began.
        int startX = this.main.unitX + 1;
        int startY = this.main.unitY + 1;
        int lineStartX = startX;
        int lineStartY = startY;
        int goalX = this.main.targetX + 1;
        int goalY = this.main.targetY + 1;
        boolean seeded = false;
        int step = 0;
        // initialize the whole cost array, border included, to 127
        for (int y = 0; y <= this.main.mapMaxY + 2; y++) {
            for (int x = 0; x <= this.main.mapMaxX + 2; x++) {
                cost[x][y] = 127;
            }
        }
        // cells accepted by isFree become fillable (126)
        for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
            for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                if (this.main.isFree(x - 1, y - 1)) {
                    cost[x][y] = 126;
                }
            }
        }
        // mark the start cell; the fill stops once it reaches it
        cost[this.main.unitX + 1][this.main.unitY + 1] = 125;

        // with a target unit, seed costs around the destination up to attackRange
        if (this.main.attackTarget >= 0 && this.main.attackTarget < this.main.maxUnits) {
            int centerX = this.main.targetX + 1;
            int centerY = this.main.targetY + 1;
            while (step <= this.main.attackRange && !seeded) {
                step++;
                for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
                    for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                        if (cost[x][y] == 126 && this.main.distance(Math.abs(x - centerX), Math.abs(y - centerY)) <= step) {
                            cost[x][y] = step;
                            seeded = true;
                        }
                    }
                }
            }
        }
        // A free target cell becomes the single origin of cost 0 and step stays 0; after a
        // successful seeding the target cell is no longer 126, so this branch is skipped.
        if (cost[this.main.targetX + 1][this.main.targetY + 1] == 126) {
            cost[this.main.targetX + 1][this.main.targetY + 1] = 0;
        } else if (this.main.attackTarget < 0 || this.main.attackTarget >= 96 || !seeded) {
            int centerX = this.main.targetX + 1;
            int centerY = this.main.targetY + 1;
            boolean filled = false;
            int distance = this.main.distance(Math.abs(this.main.targetX - this.main.unitX), Math.abs(this.main.targetY - this.main.unitY));
            while (step < distance && !filled) {
                step++;
                for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
                    for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                        if (cost[x][y] == 126 && this.main.distance(Math.abs(x - centerX), Math.abs(y - centerY)) <= step) {
                            cost[x][y] = step;
                            filled = true;
                        }
                    }
                }
            }
        }
        // flood-fill step costs until a neighbour of the start cell is reached,
        // nothing more is filled or the step exceeds 100
        boolean reached = false;
        // Each pass gives every still-free neighbour (diagonals included) of a cell with cost step
        // the cost step+1; walls (127) and the start (125) are never overwritten, and since step
        // stops at 100 filled costs stay at or below 101.
        while (step <= 100) {
            boolean grew = false;
            for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
                for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                    if (cost[x][y] == step) {
                        if (cost[x + 1][y + 1] == 126) {
                            cost[x + 1][y + 1] = step + 1;
                        }
                        if (cost[x - 1][y + 1] == 126) {
                            cost[x - 1][y + 1] = step + 1;
                        }
                        if (cost[x - 1][y - 1] == 126) {
                            cost[x - 1][y - 1] = step + 1;
                        }
                        if (cost[x + 1][y - 1] == 126) {
                            cost[x + 1][y - 1] = step + 1;
                        }
                        if (cost[x + 1][y] == 126) {
                            cost[x + 1][y] = step + 1;
                        }
                        if (cost[x][y + 1] == 126) {
                            cost[x][y + 1] = step + 1;
                        }
                        if (cost[x - 1][y] == 126) {
                            cost[x - 1][y] = step + 1;
                        }
                        if (cost[x][y - 1] == 126) {
                            cost[x][y - 1] = step + 1;
                        }
                        // grew records that at least one cell held the current step, so a pass
                        // finding none ends the fill.
                        grew = true;
                        // Touching the start cell (125) ends the fill at once; costs elsewhere may
                        // be left unfilled.
                        if (cost[x + 1][y + 1] == 125) {
                            reached = true;
                        }
                        if (cost[x - 1][y + 1] == 125) {
                            reached = true;
                        }
                        if (cost[x - 1][y - 1] == 125) {
                            reached = true;
                        }
                        if (cost[x + 1][y - 1] == 125) {
                            reached = true;
                        }
                        if (cost[x + 1][y] == 125) {
                            reached = true;
                        }
                        if (cost[x][y + 1] == 125) {
                            reached = true;
                        }
                        if (cost[x - 1][y] == 125) {
                            reached = true;
                        }
                        if (cost[x][y - 1] == 125) {
                            reached = true;
                        }
                    }
                    if (reached) {
                        break;
                    }
                }
                if (reached) {
                    break;
                }
            }
            // step is incremented before the exit test, so after the loop it is one past the last
            // step processed.
            step++;
            if (reached || !grew) {
                break;
            }
        }

        int length = 0;
        // i31 is the lowest cost reached so far (starting above every fill cost of 101 or less);
        // each move must land on a neighbour matching it, so costs along the path only fall.
        int i31 = 110;
        boolean z = false;
        this.main.lineStep = 0;
        while (length < this.main.maxPathLength) {
            // Every visited cell is stored back in map coordinates; the loop keeps two slots free
            // before maxPathLength.
            this.main.pathX[length] = (byte) (startX - 1);
            this.main.pathY[length] = (byte) (startY - 1);
            length++;
            if (length + 2 >= this.main.maxPathLength) {
                break;
            }
            // Plain sign of the direction to the goal, used only to stop when the unit is already
            // on the goal or canAttackFrom accepts its cell.
            int i35 = 0;
            int i36 = 0;
            if (goalX > startX) {
                i35 = 1;
            }
            if (goalX < startX) {
                i35 = -1;
            }
            if (goalY > startY) {
                i36 = 1;
            }
            if (goalY < startY) {
                i36 = -1;
            }
            if ((i35 == 0) & (i36 == 0) || this.main.canAttackFrom(startX - 1, startY - 1)) {
                break;
            }
            // Unless the previous step went along the line, the straight-line plot restarts from
            // the current cell.
            if (!z) {
                this.main.lineStep = 0;
            }
            if (this.main.lineStep == 0) {
                lineStartX = startX;
                lineStartY = startY;
            }
            this.main.lineX = startX;
            this.main.lineY = startY;
            // step the line plot until it leaves the current cell
            while ((this.main.lineX == startX) & (this.main.lineY == startY)) {
                this.main.stepLine(lineStartX, lineStartY, goalX, goalY);
            }
            // The first cell the line plot reaches outside the current one is reduced to a unit
            // direction (i35, i36), the preferred move.
            i35 = this.main.lineX - startX;
            i36 = this.main.lineY - startY;
            if (i35 < 0) {
                i35 = -1;
            }
            if (i35 > 0) {
                i35 = 1;
            }
            if (i36 < 0) {
                i36 = -1;
            }
            if (i36 > 0) {
                i36 = 1;
            }
            if ((i35 == 0) & (i36 == 0)) {
                if (goalX > startX) {
                    i35 = 1;
                }
                if (goalX < startX) {
                    i35 = -1;
                }
                if (goalY > startY) {
                    i36 = 1;
                }
                if (goalY < startY) {
                    i36 = -1;
                }
            }
            // z10 stays true when no neighbour is cheaper than i31; z becomes true when the
            // forward neighbour alone already beats the old minimum.
            boolean z10 = true;
            z = false;
            // Neighbours are scanned in preference order: forward, the two cells flanking forward,
            // the two perpendicular cells, the two cells flanking backward, then straight back;
            // i31 ends as the lowest cost among them that is below the old minimum.
            if (cost[startX + i35][startY + i36] < i31) {
                i31 = cost[startX + i35][startY + i36];
                z10 = false;
                z = true;
            }
            if ((i35 != 0) && (i36 != 0)) {
                if (cost[startX + i35][startY] < i31) {
                    i31 = cost[startX + i35][startY];
                    z10 = false;
                }
                if (cost[startX][startY + i36] < i31) {
                    i31 = cost[startX][startY + i36];
                    z10 = false;
                }
            } else {
                if (cost[(startX + i35) + i36][(startY + i36) + i35] < i31) {
                    i31 = cost[(startX + i35) + i36][(startY + i36) + i35];
                    z10 = false;
                }
                if (cost[(startX + i35) - i36][(startY + i36) - i35] < i31) {
                    i31 = cost[(startX + i35) - i36][(startY + i36) - i35];
                    z10 = false;
                }
            }
            if (cost[startX + i36][startY - i35] < i31) {
                i31 = cost[startX + i36][startY - i35];
                z10 = false;
            }
            if (cost[startX - i36][startY + i35] < i31) {
                i31 = cost[startX - i36][startY + i35];
                z10 = false;
            }
            if ((i35 != 0) && (i36 != 0)) {
                if (cost[startX - i35][startY] < i31) {
                    i31 = cost[startX - i35][startY];
                    z10 = false;
                }
                if (cost[startX][startY - i36] < i31) {
                    i31 = cost[startX][startY - i36];
                    z10 = false;
                }
            } else {
                if (cost[(startX - i35) - i36][(startY - i36) - i35] < i31) {
                    i31 = cost[(startX - i35) - i36][(startY - i36) - i35];
                    z10 = false;
                }
                if (cost[(startX - i35) + i36][(startY - i36) + i35] < i31) {
                    i31 = cost[(startX - i35) + i36][(startY - i36) + i35];
                    z10 = false;
                }
            }
            if (cost[startX - i35][startY - i36] < i31) {
                i31 = cost[startX - i35][startY - i36];
                z10 = false;
            }
            // With no cheaper neighbour i31 drops by one, which no neighbour can match, so only a
            // cell accepted by reachesGoal can still be chosen.
            if (z10) {
                i31--;
            }
            boolean z11 = true;
            // The move goes to the first neighbour, in the same preference order, whose cost
            // equals i31 or which reachesGoal accepts; a forward move also sets z so the line plot
            // continues.
            if (z11 && ((cost[startX + i35][startY + i36] == i31) || this.main.reachesGoal((startX + i35) - 1, (startY + i36) - 1))) {
                startX += i35;
                startY += i36;
                z11 = false;
                z = true;
            }
            if (z11) {
                if ((i35 != 0) && (i36 != 0)) {
                    if (z11 && ((cost[startX + i35][startY] == i31) || this.main.reachesGoal((startX + i35) - 1, startY - 1))) {
                        startX += i35;
                        z11 = false;
                    }
                    if (z11 && ((cost[startX][startY + i36] == i31) || this.main.reachesGoal(startX - 1, (startY + i36) - 1))) {
                        startY += i36;
                        z11 = false;
                    }
                } else {
                    if (z11 && ((cost[(startX + i35) + i36][(startY + i36) + i35] == i31) || this.main.reachesGoal(((startX + i35) + i36) - 1, ((startY + i36) + i35) - 1))) {
                        startX = (startX + i35) + i36;
                        startY = (startY + i36) + i35;
                        z11 = false;
                    }
                    if (z11 && ((cost[(startX + i35) - i36][(startY + i36) - i35] == i31) || this.main.reachesGoal(((startX + i35) - i36) - 1, ((startY + i36) - i35) - 1))) {
                        startX = (startX + i35) - i36;
                        startY = (startY + i36) - i35;
                        z11 = false;
                    }
                }
            }
            // The perpendicular and backward candidates are tried only when every more forward
            // choice failed.
            if (z11 && ((cost[startX + i36][startY - i35] == i31) || this.main.reachesGoal((startX + i36) - 1, (startY - i35) - 1))) {
                startX += i36;
                startY -= i35;
                z11 = false;
            }
            if (z11 && ((cost[startX - i36][startY + i35] == i31) || this.main.reachesGoal((startX - i36) - 1, (startY + i35) - 1))) {
                startX -= i36;
                startY += i35;
                z11 = false;
            }
            if (z11) {
                if ((i35 != 0) && (i36 != 0)) {
                    if (z11 && ((cost[startX - i35][startY] == i31) || this.main.reachesGoal((startX - i35) - 1, startY - 1))) {
                        startX -= i35;
                        z11 = false;
                    }
                    if (z11 && ((cost[startX][startY - i36] == i31) || this.main.reachesGoal(startX - 1, (startY - i36) - 1))) {
                        startY -= i36;
                        z11 = false;
                    }
                } else {
                    if (z11 && ((cost[(startX - i35) - i36][(startY - i36) - i35] == i31) || this.main.reachesGoal(((startX - i35) - i36) - 1, ((startY - i36) - i35) - 1))) {
                        startX = (startX - i35) - i36;
                        startY = (startY - i36) - i35;
                        z11 = false;
                    }
                    if (z11 && ((cost[(startX - i35) + i36][(startY - i36) + i35] == i31) || this.main.reachesGoal(((startX - i35) + i36) - 1, ((startY - i36) + i35) - 1))) {
                        startX = (startX - i35) + i36;
                        startY = (startY - i36) + i35;
                        z11 = false;
                    }
                }
            }
            if (z11 && ((cost[startX - i35][startY - i36] == i31) || this.main.reachesGoal((startX - i35) - 1, (startY - i36) - 1))) {
                startX -= i35;
                startY -= i36;
                z11 = false;
            }
            // Walking off the grid interior or finding no move ends the path at the last stored
            // cell.
            if ((startX < 1) | (startX > this.main.mapMaxX + 1) | (startY < 1) | (startY > this.main.mapMaxY + 1) | z11) {
                break;
            }
            // A cell that reaches the goal is appended as the final entry.
            if (this.main.reachesGoal(startX - 1, startY - 1)) {
                this.main.pathX[length] = (byte) (startX - 1);
                this.main.pathY[length] = (byte) (startY - 1);
                length++;
                break;
            }
        }
        this.main.pathLength = length;
        // The length is also written just past the last usable slot, so pathX needs
        // maxPathLength+1 entries.
        this.main.pathX[this.main.maxPathLength] = (byte) this.main.pathLength;
    }

    /**
     * For each live base with a flag cell, changes bases[5] according to which sides have units on
     * the eight cells around that flag and plays a sound when the owner changes.
     */
    final void updateOwnership() {
        for (int base = 0; base < this.main.maxBases; base++) {
            // A flag coordinate of 0 counts as no flag, so flag cells in column 0 or row 0 are
            // never checked.
            if ((this.main.bases[0][base] > 0) & (this.main.bases[9][base] != 0) & (this.main.bases[10][base] != 0)) {
                int flagX = this.main.bases[9][base];
                int flagY = this.main.bases[10][base];
                // sides[n] becomes true when a unit of side n stands next to the flag; the flag
                // cell itself and cells off the map are skipped.
                boolean[] sides = new boolean[3];
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int x = flagX + (col - 1);
                        int y = flagY + (row - 1);
                        if (!((x == flagX) & (y == flagY)) && (x >= 0) && (x <= this.main.mapMaxX) && (y >= 0) && (y <= this.main.mapMaxY)) {
                            int unit = this.main.occupancy[x][y] - 1;
                            if ((unit >= 0) & (unit < this.main.maxUnits)) {
                                sides[this.main.units[8][unit]] = true;
                            }
                        }
                    }
                }
                int oldSide = this.main.bases[5][base];
                // An unowned base goes to any side present (side 2 when both are); an owned base
                // changes only when exactly one side is present, so e.g. a side-1 base with both
                // sides adjacent, or with none, stays side 1.
                if (oldSide == 0 || (sides[1] != sides[2])) {
                    if (sides[1]) {
                        this.main.bases[5][base] = 1;
                    }
                    if (sides[2]) {
                        this.main.bases[5][base] = 2;
                    }
                }
                int newSide = this.main.bases[5][base];
                // Sound 3 marks a change to side 1, sound 4 a change to side 2.
                if (oldSide != newSide) {
                    if (newSide == 1) {
                        this.main.playSound(3);
                    }
                    if (newSide == 2) {
                        this.main.playSound(4);
                    }
                }
            }
        }
    }

    /**
     * Only a live 1×1 unit of a side above 0 can convert a neighbour, and it is removed in
     * exchange.
     */
    final void claimTile() {
        if ((this.main.unitType > 0) & (this.main.unitSide > 0) & (Math.abs(this.main.unitWidth) == 1) & (Math.abs(this.main.unitHeight) == 1)) {
            int x = this.main.units[1][this.main.currentUnit];
            int y = this.main.units[2][this.main.currentUnit];
            int unit = 0;
            // Scans the eight neighbours row by row from the top-left and stops at the first live
            // side-0 unit.
            search:
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int cellX = x + (col - 1);
                    int cellY = y + (row - 1);
                    if (!((cellX == x) & (cellY == y)) && (cellX >= 0) && (cellX <= this.main.mapMaxX) && (cellY >= 0) && (cellY <= this.main.mapMaxY)) {
                        unit = this.main.occupancy[cellX][cellY] - 1;
                        if ((unit >= 0) & (unit < this.main.maxUnits) && (this.main.units[0][unit] > 0) & (this.main.units[8][unit] == 0)) {
                            break search;
                        }
                    }
                }
            }
            // The test is repeated because, when the scan ends without a match, unit holds the
            // last cell inspected.
            if ((unit >= 0) & (unit < this.main.maxUnits) && this.main.units[0][unit] > 0 && this.main.units[8][unit] == 0) {
                // The converted unit takes over the current unit's side, target cell and attack
                // target, with units[17] set to twice the morale.
                this.main.units[8][unit] = this.main.unitSide;
                this.main.units[3][unit] = this.main.targetX;
                this.main.units[4][unit] = this.main.targetY;
                this.main.units[10][unit] = this.main.attackTarget;
                this.main.units[17][unit] = 2 * this.main.morale;
                // unitType is cleared first and then copied into units[0] so the current unit is
                // marked dead before its footprint is cleared and the converted unit redrawn.
                this.main.unitType = 0;
                this.main.units[0][this.main.currentUnit] = this.main.unitType;
                this.main.clearFootprint(this.main.unitX, this.main.unitY);
                this.main.redrawUnit(unit);
            }
        }
    }
}
