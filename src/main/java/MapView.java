public final class MapView {
    private GameScreen main;
    byte[][] overview;
    int overviewCols;
    int overviewRows;

    public MapView(GameScreen mainVar) {
        this.main = mainVar;
        this.overviewCols = this.main.mapMaxX / 10;
        this.overviewRows = this.main.mapMaxY / 10;
        this.overview = new byte[this.overviewCols + 2][this.overviewRows + 2];
    }

    // Draws the map overview with the view rectangle placed around (i, i2)
    final void drawView(int i, int i2) {
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        this.main.bufferGraphics.setColor(200, 200, 200);
        this.main.bufferGraphics.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
        int i3 = this.overviewCols;
        int i4 = this.overviewRows;
        for (int i5 = 0; i5 < this.main.maxBases; i5++) {
            if (this.main.bases[0][i5] > 0) {
                this.main.markX = (this.main.bases[1][i5] * i3) / (this.main.mapMaxX + 1);
                this.main.markY = (this.main.bases[2][i5] * i4) / (this.main.mapMaxY + 1);
                this.overview[this.main.markX][this.main.markY] = (byte) this.main.bases[5][i5];
            }
        }
        boolean z = false;
        for (int i6 = 0; i6 < this.main.maxBases; i6++) {
            if ((this.main.bases[0][i6] == 101) & (this.main.bases[5][i6] == 1)) {
                z = true;
            }
        }
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        int i11 = 0;
        int i12 = 4;
        int i13 = this.main.mapMaxX;
        if (i13 < this.main.mapMaxY) {
            i13 = this.main.mapMaxY;
        }
        int i14 = i13 + 1;
        int i15 = this.main.screenWidth;
        if (i15 > this.main.screenHeight) {
            i15 = this.main.screenHeight;
        }
        int i16 = i15 / i14;
        int i17 = i16;
        int i18 = i16;
        if (this.main.mapToggle) {
            int i19 = this.main.mapMaxX;
            if (i19 < this.main.mapMaxY) {
                i19 = this.main.mapMaxY;
            }
            i18 = this.main.screenWidth;
            if (i18 > this.main.screenHeight) {
                i18 = this.main.screenHeight;
            }
            i18 /= i19 + 1;
        } else {
            int i20 = this.main.mapMaxX;
            int i21 = this.main.screenWidth;
            if (i20 > this.main.mapMaxY) {
                i20 = this.main.mapMaxY;
            }
            int i22 = i20 + 1;
            if (i21 < this.main.screenHeight) {
                i21 = this.main.screenHeight;
            }
            i18 = i21 / i22;
            i18 += i18 == i17 ? 1 : 0;
        }
        if (i18 < 2) {
            i18 = 2;
        }
        int i23 = i18 - 3;
        if (i23 < 0) {
            i23 = 0;
        }
        int i24 = i18 * (this.main.mapMaxX + 1);
        int i25 = i18 * (this.main.mapMaxY + 1);
        int i26 = (this.main.viewCols * i18) / i18;
        int i73 = i26 * i18;
        int i27 = (this.main.viewRows * i18) / i18;
        int i74 = i27 * i18;
        int i28 = this.main.screenWidth / i18;
        int i29 = this.main.screenHeight / i18;
        if (this.main.screenWidth > i24) {
            i28 = i24 / i18;
        }
        if (this.main.screenHeight > i25) {
            i29 = i25 / i18;
        }
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        int i30 = 0;
        int i31 = 0;
        int i32 = 0;
        int i33 = 0;
        int i34 = 0;
        int i35 = i28;
        int i36 = i29;
        int i37 = 36;
        int i38 = 36;
        int i39 = 36;
        int i40 = 36;
        int i41 = this.main.mapMaxX - i28;
        int i42 = this.main.mapMaxY - i29;
        if (i41 < 0) {
            i41 = 0;
        }
        if (i42 < 0) {
            i42 = 0;
        }
        if (i < (this.main.mapMaxX + 1) / 2) {
            i++;
        }
        if (i2 < (this.main.mapMaxY + 1) / 2) {
            i2++;
        }
        if (i > i35 - i26) {
            if ((((i35 - 1) + i) - (i35 - i26)) <= this.main.mapMaxX) {
                i30 = i - (i35 - i26);
            } else {
                i30 = this.main.mapMaxX - (i35 - 1);
            }
        }
        if (i2 > i36 - i27) {
            if ((((i36 - 1) + i2) - (i36 - i27)) <= this.main.mapMaxY) {
                i31 = i2 - (i36 - i27);
            } else {
                i31 = this.main.mapMaxY - (i36 - 1);
            }
        }
        int i43 = i24 / this.overviewCols;
        int i44 = i25 / this.overviewRows;
        int i45 = i30 * i18;
        int i46 = i31 * i18;
        int i47 = 1;
        int i48 = 1;
        byte i49 = 0;
        while (i49 < this.overviewRows) {
            for (byte i50 = 0; i50 < this.overviewCols; i50++) {
                byte b = this.overview[i50][i49];
                if (b == 0) {
                    this.main.bufferGraphics.setColor(230, 230, 230);
                }
                if (b == 1) {
                    this.main.bufferGraphics.setColor(255, 170, 170);
                }
                if (b == 2) {
                    this.main.bufferGraphics.setColor(170, 170, 255);
                }
                int i51 = 1;
                int i52 = 1;
                if (i50 == this.overviewCols - 1) {
                    i51 = 0;
                }
                if (i49 == this.overviewRows - 1) {
                    i52 = 0;
                }
                this.main.bufferGraphics.fillRect(((i50 * i43) - i45) + 1, ((i49 * i44) - i46) + 1, i43 - i51, i44 - i52);
            }
            i49++;
        }
        if (i30 > 0) {
            i38 = 0;
        }
        if (i31 > 0) {
            i40 = 0;
        }
        if (i30 < i41) {
            i37 = 0;
        }
        if (i31 < i42) {
            i39 = 0;
        }
        int i53 = 0 + i37;
        int i54 = 7;
        int i55 = 11;
        int i56 = 7 + i38;
        int i57 = 16;
        int i58 = 14 + i39;
        int i59 = 18;
        int i60 = 25 + i40;
        int i61 = 18;
        if (i24 > this.main.screenWidth) {
            this.main.bufferGraphics.setClip(this.main.screenWidth - i54, (this.main.screenHeight / 2) - (i55 / 2), i54, i55);
            this.main.drawToBuffer(1, (this.main.screenWidth - i54) - i53, ((this.main.screenHeight / 2) - (i55 / 2)) - i57, 20);
            this.main.bufferGraphics.setClip(0, (this.main.screenHeight / 2) - (i55 / 2), i54, i55);
            this.main.drawToBuffer(1, 0 - i56, ((this.main.screenHeight / 2) - (i55 / 2)) - i57, 20);
        }
        if (i25 > this.main.screenHeight) {
            this.main.bufferGraphics.setClip((this.main.screenWidth / 2) - (i55 / 2), 0, i55, i54);
            this.main.drawToBuffer(1, ((this.main.screenWidth / 2) - (i55 / 2)) - i60, 0 - i61, 20);
            this.main.bufferGraphics.setClip((this.main.screenWidth / 2) - (i55 / 2), this.main.screenHeight - i54, 11, 7);
            this.main.drawToBuffer(1, ((this.main.screenWidth / 2) - (i55 / 2)) - i58, this.main.screenHeight - i54 - i59, 20);
        }
        this.main.bufferGraphics.setClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        int i62 = 0;
        int i63 = 0;
        for (int i64 = 0; i64 < i36; i64++) {
            for (int i65 = 0; i65 < i35; i65++) {
                int i66 = i65 + i30;
                int i67 = i64 + i31;
                byte b2 = 0;
                if (((((i66 >= 0 ? 1 : 0) & (i66 <= this.main.mapMaxX ? 1 : 0)) & (i67 >= 0 ? 1 : 0)) & (i67 <= this.main.mapMaxY ? 1 : 0)) != 0) {
                    b2 = this.main.occupancy[i66][i67];
                }
                if (((b2 > 0 ? 1 : 0) & (b2 - 1 < this.main.maxUnits ? 1 : 0)) != 0
                        || ((b2 >= 64 ? 1 : 0) & (b2 - 64 < this.main.maxBases ? 1 : 0)) != 0
                        || ((b2 >= 96 ? 1 : 0) & (b2 - 96 < this.main.maxBases ? 1 : 0)) != 0) {
                    if (((b2 > 0 ? 1 : 0) & (b2 - 1 < this.main.maxUnits ? 1 : 0)) != 0) {
                        i33 = Math.abs(this.main.units[6][b2 - 1]);
                        i34 = Math.abs(this.main.units[7][b2 - 1]);
                        i32 = this.main.units[8][b2 - 1];
                    }
                    if (((b2 >= 64 ? 1 : 0) & (b2 - 64 < this.main.maxBases ? 1 : 0)) != 0) {
                        i33 = Math.abs(this.main.bases[3][b2 - 64]);
                        i34 = Math.abs(this.main.bases[4][b2 - 64]);
                        i32 = this.main.bases[5][b2 - 64];
                    }
                    if (((b2 >= 96 ? 1 : 0) & (b2 - 96 < this.main.maxBases ? 1 : 0)) != 0) {
                        i33 = Math.abs(this.main.bases[3][b2 - 96]);
                        i34 = Math.abs(this.main.bases[4][b2 - 96]);
                        i32 = this.main.bases[5][b2 - 96];
                    }
                    int i68 = i33 + i23;
                    i34 += i23;
                    if (i68 == 1) {
                        i68 = 2;
                    }
                    if (i34 == 1) {
                        i34 = 2;
                    }
                    if (i68 > i18) {
                        i68 = i18;
                    }
                    if (i34 > i18) {
                        i34 = i18;
                    }
                    switch (i32) {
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
                    if (z) {
                        this.main.bufferGraphics.fillRect(i9, i10, i68, i34);
                    }
                }
                i9 += i18;
            }
            i9 = 0;
            i10 += i18;
        }
        int i69 = 0;
        int i70 = 0;
        int i71 = i - 1;
        int i72 = i2 - 1;
        if ((i71 + i26) > i35) {
            i69 = (i71 + i26) - i35;
        }
        if ((i72 + i27) > i36) {
            i70 = (i72 + i27) - i36;
        }
        this.main.bufferGraphics.setColor(0, 0, 0);
        this.main.bufferGraphics.drawRect(((i71 - i69) * i18) + 1, ((i72 - i70) * i18) + 1, i73, i74);
        this.main.bufferGraphics.setColor(0, 255, 0);
        this.main.bufferGraphics.drawRect((i71 - i69) * i18, (i72 - i70) * i18, i73, i74);
        this.main.queueClip(0, 0, this.main.screenWidth, this.main.screenHeight);
        this.main.queueImage(10, 0, 0, 20);
    }

    public final void computePath() {
        // Builds a path from the path cursor towards the line destination
        // and stores it in pathXs / pathYs
        this.main.lineStep = 0;
        int cost[][] = new int[this.main.mapMaxX + 3][this.main.mapMaxY + 3];

        int startX = this.main.unitX + 1;
        int startY = this.main.unitY + 1;
        int i6 = startX;
        int i7 = startY;
        int i8 = this.main.targetX + 1;
        int i9 = this.main.targetY + 1;
        boolean z2 = false;
        int step = 0;
        // initialize the whole cost array, border included, to 127
        for (int y = 0; y <= this.main.mapMaxY + 2; y++) {
            for (int x = 0; x <= this.main.mapMaxX + 2; x++) {
                cost[x][y] = 127;
            }
        }
        // cells accepted by isBlocked become fillable (126)
        for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
            for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                if (this.main.isFree(x - 1, y - 1)) {
                    cost[x][y] = 126;
                }
            }
        }
        // mark the start cell; the fill stops once it reaches it
        cost[this.main.unitX + 1][this.main.unitY + 1] = 125;

        // with a target unit, seed costs around the destination up to dmgMinRoll
        if (this.main.attackTarget >= 0 && this.main.attackTarget < this.main.maxUnits) {
            int i13 = this.main.targetX + 1;
            int i14 = this.main.targetY + 1;
            int i16 = 0;
            while (step <= this.main.attackRange && !z2) {
                step++;
                for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
                    for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                        if (cost[x][y] == 126 && this.main.distance(Math.abs(x - i13), Math.abs(y - i14)) <= step) {
                            cost[x][y] = step;
                            z2 = true;
                        }
                    }
                }
            }
        }
        if (cost[this.main.targetX + 1][this.main.targetY + 1] == 126) {
            cost[this.main.targetX + 1][this.main.targetY + 1] = 0;
        } else if (this.main.attackTarget < 0 || this.main.attackTarget >= 96 || !z2) {
            int i17 = this.main.targetX + 1;
            int i18 = this.main.targetY + 1;
            int i20 = 0;
            boolean z5 = false;
            int distance = this.main.distance(Math.abs(this.main.targetX - this.main.unitX), Math.abs(this.main.targetY - this.main.unitY));
            while (step < distance && !z5) {
                step++;
                for (int y = 1; y <= this.main.mapMaxY + 1; y++) {
                    for (int x = 1; x <= this.main.mapMaxX + 1; x++) {
                        if (cost[x][y] == 126 && this.main.distance(Math.abs(x - i17), Math.abs(y - i18)) <= step) {
                            cost[x][y] = step;
                            z5 = true;
                        }
                    }
                }
            }
        }
        // flood-fill step costs until a neighbour of the start cell is reached,
        // nothing more is filled or the step exceeds 100
        int stop = 0;
        int i23 = 0;
        int i24 = 0;
        boolean z4 = false;
        while (step <= 100) {
            boolean z7 = false;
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
                        z7 = true;
                        if (cost[x + 1][y + 1] == 125) {
                            z4 = true;
                        }
                        if (cost[x - 1][y + 1] == 125) {
                            z4 = true;
                        }
                        if (cost[x - 1][y - 1] == 125) {
                            z4 = true;
                        }
                        if (cost[x + 1][y - 1] == 125) {
                            z4 = true;
                        }
                        if (cost[x + 1][y] == 125) {
                            z4 = true;
                        }
                        if (cost[x][y + 1] == 125) {
                            z4 = true;
                        }
                        if (cost[x - 1][y] == 125) {
                            z4 = true;
                        }
                        if (cost[x][y - 1] == 125) {
                            z4 = true;
                        }
                    }
                    if (z4) {
                        break;
                    }
                }
                if (z4) {
                    break;
                }
            }
            step++;
            if (z4 || !z7) {
                break;
            }
        }

        int z8 = 0;
        int i29 = 0;
        int i30 = 0;
        int i32 = 1;
        int i31 = 110;
        boolean z = false;
        this.main.lineStep = 0;
        while (i30 < this.main.maxPathLength) {
            this.main.pathX[i30] = (byte) (startX - 1);
            this.main.pathY[i30] = (byte) (startY - 1);
            i30++;
            if (i30 + 2 >= this.main.maxPathLength) {
                break;
            }
            int i35 = 0;
            int i36 = 0;
            if (i8 > startX) {
                i35 = 1;
            }
            if (i8 < startX) {
                i35 = -1;
            }
            if (i9 > startY) {
                i36 = 1;
            }
            if (i9 < startY) {
                i36 = -1;
            }
            if ((i35 == 0) & (i36 == 0) || this.main.canAttackFrom(startX - 1, startY - 1)) {
                break;
            }
            if (!z) {
                this.main.lineStep = 0;
            }
            if (this.main.lineStep == 0) {
                i6 = startX;
                i7 = startY;
            }
            this.main.lineX = startX;
            this.main.lineY = startY;
            boolean z9 = true;
            // step the line plot until it leaves the current cell
            while (z9 & (this.main.lineX == startX) & (this.main.lineY == startY)) {
                this.main.stepLine(i6, i7, i8, i9);
            }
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
                if (i8 > startX) {
                    i35 = 1;
                }
                if (i8 < startX) {
                    i35 = -1;
                }
                if (i9 > startY) {
                    i36 = 1;
                }
                if (i9 < startY) {
                    i36 = -1;
                }
            }
            boolean z10 = true;
            z = false;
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
            if (z10) {
                i31--;
            }
            boolean z11 = true;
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
            if ((startX < 1) | (startX > this.main.mapMaxX + 1) | (startY < 1) | (startY > this.main.mapMaxY + 1) | z11) {
                break;
            }
            if (this.main.reachesGoal(startX - 1, startY - 1)) {
                this.main.pathX[i30] = (byte) (startX - 1);
                this.main.pathY[i30] = (byte) (startY - 1);
                i30++;
                break;
            }
        }
        this.main.pathLength = i30;
        this.main.pathX[this.main.maxPathLength] = (byte) this.main.pathLength;
    }

    final void updateOwnership() {
        boolean z = false;
        boolean z2 = false;
        boolean z3 = false;
        boolean z4 = false;
        boolean z5 = false;
        boolean z6 = false;
        boolean z7 = false;
        for (int i = 0; i < this.main.maxBases; i++) {
            if ((((this.main.bases[0][i] > 0 ? 1 : 0) & (this.main.bases[9][i] != 0 ? 1 : 0)) & (this.main.bases[10][i] != 0 ? 1 : 0)) != 0) {
                int i2 = this.main.bases[9][i];
                int i3 = this.main.bases[10][i];
                boolean[] zArr = new boolean[3];
                z = false;
                for (int i4 = 0; i4 < 3; i4++) {
                    for (int i5 = 0; i5 < 3; i5++) {
                        int i6 = i2 + (i5 - 1);
                        int i7 = i3 + (i4 - 1);
                        if ((((i6 == i2 ? 1 : 0) & (i7 == i3 ? 1 : 0)) == 0) && (i6 >= 0) && (i6 <= this.main.mapMaxX) && (i7 >= 0) && (i7 <= this.main.mapMaxY)) {
                            int i8 = this.main.occupancy[i6][i7] - 1;
                            if (((i8 >= 0 ? 1 : 0) & (i8 < this.main.maxUnits ? 1 : 0)) != 0) {
                                zArr[this.main.units[8][i8]] = true;
                            }
                        }
                    }
                }
                int i9 = this.main.bases[5][i];
                if (i9 == 0 || (zArr[1] != zArr[2])) {
                    if (zArr[1]) {
                        this.main.bases[5][i] = 1;
                    }
                    if (zArr[2]) {
                        this.main.bases[5][i] = 2;
                    }
                }
                int i10 = this.main.bases[5][i];
                if (i9 != i10) {
                    if (i10 == 1) {
                        this.main.playSound(3);
                    }
                    if (i10 == 2) {
                        this.main.playSound(4);
                    }
                }
            }
        }
    }

    final void claimTile() {
        if (((this.main.unitType > 0 ? 1 : 0) & (this.main.unitSide > 0 ? 1 : 0) & (Math.abs(this.main.unitWidth) == 1 ? 1 : 0) & (Math.abs(this.main.unitHeight) == 1 ? 1 : 0)) != 0) {
            int i = this.main.units[1][this.main.currentUnit];
            int i2 = this.main.units[2][this.main.currentUnit];
            boolean z = false;
            boolean z2 = false;
            boolean z3 = false;
            boolean z4 = false;
            int i3 = 0;
            int i4 = 0;
            int i5 = 0;
            loop0:
            for (int i6 = 0; i6 < 3; i6++) {
                for (int i7 = 0; i7 < 3; i7++) {
                    int i8 = i + (i7 - 1);
                    int i9 = i2 + (i6 - 1);
                    if ((((i8 == i ? 1 : 0) & (i9 == i2 ? 1 : 0)) == 0) && (i8 >= 0) && (i8 <= this.main.mapMaxX) && (i9 >= 0) && (i9 <= this.main.mapMaxY)) {
                        i5 = this.main.occupancy[i8][i9] - 1;
                        if (((i5 >= 0 ? 1 : 0) & (i5 < this.main.maxUnits ? 1 : 0)) != 0 && ((this.main.units[0][i5] > 0 ? 1 : 0) & (this.main.units[8][i5] == 0 ? 1 : 0)) != 0) {
                            break loop0;
                        }
                    }
                }
            }
            if (((i5 >= 0 ? 1 : 0) & (i5 < this.main.maxUnits ? 1 : 0)) != 0 && this.main.units[0][i5] > 0 && this.main.units[8][i5] == 0) {
                this.main.units[8][i5] = this.main.unitSide;
                this.main.units[3][i5] = this.main.targetX;
                this.main.units[4][i5] = this.main.targetY;
                this.main.units[10][i5] = this.main.attackTarget;
                this.main.units[17][i5] = 2 * this.main.morale;
                this.main.unitType = 0;
                this.main.units[0][this.main.currentUnit] = this.main.unitType;
                this.main.clearFootprint(this.main.unitX, this.main.unitY);
                this.main.redrawUnit(i5);
            }
        }
    }
}
