/*
 * Represents one brick-like unit on a board of 10-pixel cells. Positions are kept in fixed point,
 * where 256 units make a pixel and 2560 make a cell. The constructor copies template stats through
 * loadStats, builds a sprite when the template has one, and derives a line for diagonal kinds.
 * destroy clears the unit's brickIndex from GameScreen.grid, then fires effects, score text and
 * item drops at the unit's centre. eraseCells repaints the vacated cells from tileImage. When
 * groupIndex is 0 or more, gridX and gridY are read as already-scaled coordinates, and advance
 * drives the Movement record at GameScreen.units[groupIndex].
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡地图里的单个单位/装饰实体.
 * 构造函数根据 typeId 在 unitData/unitTypes 查属性, 同时生成 Sprite.
 * advance 按所属组的 params[0] (0/1/2/4) 更新该组的运动参数.
 */
final class MapUnit {

    // [0]=unitData[id][5], [1]=unitData[id][14], [2]=unitData[id][15], [3]=unitTypes[type][3]
    int[] attributes;
    /**
     * Footprint in cells, so the fixed-point extent is width * 2560.
     */
    int width, height;
    int groupIndex;         // >=0 表示属于 GameScreen.units 中的某个组
    /**
     * For ungrouped units these are a cell column and row. For grouped units the getters and
     * destroy use them directly as fixed-point coordinates.
     */
    int gridX, gridY;
    int brickIndex;           // grid 中本单位的占位值, eraseCells 按此判定
    boolean isDirty;
    int slotP, slotQ, slotR;
    // 对角线参数 (attributes[0] 为 6..9 时)
    int slope;
    /**
     * Y value of the diagonal line at x = 0, in the same 2560-per-cell units as the footprint
     * corners.
     */
    int intercept;
    /**
     * Added to gridX and gridY in contains, intersects and the grouped item-drop position.
     */
    int offsetX, offsetY;
    /**
     * Running total kept by advance in movement mode 1 and passed as the group's Y offset.
     */
    int drift;
    int spin;
    // 表现层
    Sprite sprite;
    Sprite overlay;
    int[] itemDrops;        // 0 槽放掉落道具
    int highlight;
    // 单位数值 / 状态
    int points;               // 大于 2 时消失会显示文字
    int typeId;
    int unitType;
    int moveSpeed;
    int upgradeLevel;
    int hitsTaken;
    int phase;
    int maxHits;
    /**
     * Both start at -1 and go unchanged to GameScreen.drawUnit.
     */
    int frameIndex, frameAlt;
    boolean isLocked;
    boolean canMove;
    boolean isWide;
    boolean isSpecial;
    boolean isSelected;
    boolean dropsBySize;
    boolean isFrozen;
    boolean isDestroyed;
    boolean active;
    /**
     * Passed through to every dropItem call in destroy.
     */
    boolean flipped;

    // attributes[0] 为 6..9 时按对角线方向求 slope 与 intercept
    MapUnit(int gcol, int grow, int wcells, int hcells, int typeId) {
        this.attributes = new int[4];
        // Kind and slot 3 start at -1, so a unit whose stats are never loaded matches none of the
        // kind checks and falls to the default branch of the diagonal switch.
        this.attributes[0] = -1;
        this.attributes[3] = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.slotP = this.slotQ = this.slotR = 0;
        this.drift = 0;
        this.isDestroyed = false;

        this.gridX = gcol;
        this.gridY = grow;
        this.width = wcells;
        this.height = hcells;
        this.hitsTaken = 0;
        this.phase = 0;
        this.upgradeLevel = 0;
        this.typeId = typeId;
        this.isLocked = false;
        this.active = true;
        this.groupIndex = -1;
        this.dropsBySize = false;
        this.points = 0;
        this.isSelected = false;
        this.isWide = false;
        this.isSpecial = false;
        this.frameIndex = -1;
        this.frameAlt = -1;
        this.spin = 0;
        this.flipped = true;

        if (this.typeId >= 0) {
            this.loadStats();
            this.itemDrops = new int[4];
            this.canMove = true;
            // Types 8, 9 and 12 and kind 22 are immovable. Kind 19 is checked afterwards, so it
            // always ends up movable.
            if (this.unitType == 8 || this.unitType == 9
                || this.unitType == 12 || this.attributes[0] == 22) {
                this.canMove = false;
            }
            if (this.attributes[0] == 19) this.canMove = true;
            if (this.unitType == 13) this.isSpecial = true;
        }

        this.maxHits = 4;
        this.highlight = -1;
        this.brickIndex = -1;

        // Column 8 is the sprite offset, and a negative value means no sprite. The sprite id is 82
        // plus that value, so a value of 3 gives 85.
        if (GameScreen.unitData[typeId][8] >= 0) {
            // Kinds 20, 12, 13 and 14 are wide: they use parameter 0 and are centred on the whole
            // footprint. Other kinds take parameter unitData[typeId][9] and sit at the top-left
            // cell.
            if (this.attributes[0] == 20 || this.attributes[0] == 12
                || this.attributes[0] == 13 || this.attributes[0] == 14) {
                this.isWide = true;
                int[] p = new int[] { 0, 0, 1 };
                this.sprite = new Sprite((byte) 1, 0, 0, p,
                    (short) (82 + GameScreen.unitData[typeId][8]));
            } else {
                int[] p = new int[] { GameScreen.unitData[typeId][9], 0, 1 };
                this.sprite = new Sprite((byte) 1, 0, 0, p,
                    (short) (82 + GameScreen.unitData[typeId][8]));
            }
            // upgradeLevel was set to 0 above, so this runs on every construction. Shift binds
            // looser than +, so the whole pixel sum is shifted. For example, a wide 4x2 unit at
            // column 2, row 3 gets x = (20+20+5)<<8 and y = (30+10+39)<<8, where 5 and 39 are the
            // board's pixel origin.
            if (this.upgradeLevel == 0) {
                if (this.isWide) {
                    this.sprite.setPosition(
                        gcol * 10 + (wcells * 10 / 2) + 5 << 8,
                        grow * 10 + (hcells * 10 / 2) + 39 << 8);
                } else {
                    this.sprite.setPosition(gcol * 10 + 5 << 8, grow * 10 + 39 << 8);
                }
            }
        }

        this.isDirty = false;
        this.isFrozen = false;
        this.slope = 0;
        this.intercept = 0;

        // One grid cell is 2560 units, which is 10 pixels shifted left by 8. ex and ey are the far
        // corner of the wcells by hcells footprint.
        int sx = gcol * 2560;
        int sy = grow * 2560;
        int ex = gcol * 2560 + wcells * 2560;
        int ey = grow * 2560 + hcells * 2560;

        int x1, y1, x2, y2;
        // Only diagonal types 6 to 9 pick a line, running from one corner to the opposite corner.
        // Every other type returns here and leaves slope and intercept at 0.
        switch (this.attributes[0]) {
            case 6: x1 = sx; y1 = sy; x2 = ex;  y2 = ey;  break;
            case 9: x1 = sx; y1 = ey; x2 = ex;  y2 = sy;  break;
            case 7: x1 = ex; y1 = sy; x2 = sx;  y2 = ey;  break;
            case 8: x1 = ex; y1 = ey; x2 = sx;  y2 = sy;  break;
            default:
                return;
        }
        // Slope is a ratio shifted left by 8, so it keeps 8 fractional bits. For case 6 with
        // wcells=2 and hcells=1, that is (2560<<8)/5120 = 128, meaning 0.5. x2 - x1 is never zero here
        // because every case uses wcells*2560, as long as wcells is nonzero.
        this.slope = ((y2 - y1 << 8) / (x2 - x1));
        // For case 6 with gcol=1, grow=0, wcells=2 and hcells=1, sx is 2560 and slope is 128, so
        // intercept = 0 - (128*2560>>8) = -1280. The line then passes through (2560,0) and
        // (7680,2560), the footprint corners.
        this.intercept = y1 - (this.slope * x1 >> 8);
    }

    // 从 unitData/unitTypes 读出模板属性到实例字段 (attributes/moveSpeed/...)
    final void loadStats() {
        // Needs typeId >= 0. Column 3 is the type row, and moveSpeed and attributes[3] are read
        // from unitTypes at that row, not from the unit's own row.
        this.unitType = GameScreen.unitData[this.typeId][3];
        this.moveSpeed = GameScreen.unitTypes[this.unitType][1];
        this.attributes[0] = GameScreen.unitData[this.typeId][5];
        this.attributes[1] = GameScreen.unitData[this.typeId][14];
        this.attributes[2] = GameScreen.unitData[this.typeId][15];
        this.attributes[3] = GameScreen.unitTypes[this.unitType][3];
    }

    // 单位被击毁: 计数, 更新 grid, 播放消失特效与文字, 按格数追加特效.
    final void destroy() {
        // This guard means a second call does nothing, so destroyedCount and the drops happen only
        // once.
        if (this.isDestroyed) return;
        this.isDestroyed = true;
        GameScreen.destroyedCount++;

        // 部分类型额外调用 addDelay
        switch (this.unitType) {
            case 2:  GameScreen.addDelay(600L);  break;
            case 6:  GameScreen.addDelay(300L); break;
            case 10: case 11: GameScreen.addDelay(900L); break;
            case 13: GameScreen.addDelay(3000L); break;
            default: break;
        }

        int dx, dy;
        // The centre is the board origin plus the left edge plus half the footprint. 1280 is 5 px
        // << 8 and 9984 is 39 px << 8. For an ungrouped unit at gridX=3 with width=2, dx = 1280 +
        // 7680 + 2560 = 11520.
        if (this.groupIndex < 0) {
            if (this.upgradeLevel > 0) {
                dx = 1280 + this.gridX * 2560 + (this.width >> 1) * 2560
                   + GameScreen.upgradeData[this.upgradeLevel - 1][13];
                dy = 9984 + this.gridY * 2560 + (this.height >> 1) * 2560
                   + GameScreen.upgradeData[this.upgradeLevel - 1][14];
            } else {
                dx = 1280 + this.gridX * 2560 + (this.width >> 1) * 2560;
                dy = 9984 + this.gridY * 2560 + (this.height >> 1) * 2560;
            }
        } else {
            // Grouped units add gridX and gridY unscaled, because they already hold fixed-point
            // positions. No upgrade offset is applied here.
            dx = 1280 + this.gridX + (this.width >> 1) * 2560;
            dy = 9984 + this.gridY + (this.height >> 1) * 2560;
        }

        // width >> 1 drops the half cell for odd sizes, so it is added back here. For width 3 the
        // result is 2560 + 1280 = 3840, which is 1.5 cells.
        if ((this.width & 1) != 0) dx += 1280;
        if ((this.height & 1) != 0) dy += 1280;

        // This clears this unit's brickIndex value out of the grid before effects are drawn.
        // eraseCells depends on that value matching.
        GameScreen.clearGrid(this.brickIndex, GameScreen.grid);

        // 根据 points 与尺寸决定消失特效的帧 (0 或 1, -1 不播)
        int effectAnim = -1;
        // Small, low-scoring units get effect frame 1 only if they are bigger than one cell and
        // unitType is not 6. Otherwise they play nothing. Larger or higher-scoring units use frame 0.
        if (this.points <= 3 && (this.width <= 2 || this.height <= 2)) {
            if (this.unitType != 6 && (this.width > 1 || this.height > 1)) {
                effectAnim = 1;
            }
        } else {
            effectAnim = 0;
        }
        if (effectAnim >= 0) {
            GameScreen.drawEffect((short) 74, effectAnim,
                GameScreen.levelInfo[GameScreen.levelIndex][6], dx, dy);
        }
        // This second effect is independent of the first, so a high-scoring unit can play both 74
        // and 75.
        if (this.points > 6 || this.attributes[0] == 20 || this.attributes[0] == 19) {
            GameScreen.drawEffect((short) 75, 0, 0, dx, dy);
        }
        if (this.points > 2) {
            try {
                // Points above 10 pass 2 instead of 6 as the third showMessage argument. Both branches
                // build the same text.
                if (this.points > 10) {
                    GameScreen.showMessage(
                        new StringBuffer().append(new String(GameScreen.textBytes(69), "UTF-8"))
                            .append(this.points).toString(),
                        GameScreen.levelInfo[GameScreen.levelIndex][3], 2, false, GameScreen.fonts[0]);
                } else {
                    GameScreen.showMessage(
                        new StringBuffer().append(new String(GameScreen.textBytes(69), "UTF-8"))
                            .append(this.points).toString(),
                        GameScreen.levelInfo[GameScreen.levelIndex][3], 6, false, GameScreen.fonts[0]);
                }
            } catch (Exception ignored) {}
        }

        // Thresholds are tested from largest to smallest, and fewer than 8 cells drops nothing. A
        // hollow 4x3 kind-11 unit counts 10 cells, so it drops item 3.
        if (this.dropsBySize) {
            int cells = this.countCells();
            if (cells >= 14) {
                GameScreen.dropItem(1, dx, dy, 0, 0, this.flipped);
            } else if (cells >= 12) {
                GameScreen.dropItem(4, dx, dy, 0, 0, this.flipped);
            } else if (cells >= 10) {
                GameScreen.dropItem(3, dx, dy, 0, 0, this.flipped);
            } else if (cells >= 8) {
                GameScreen.dropItem(8, dx, dy, 0, 0, this.flipped);
            }
        }

        if (this.sprite != null) this.sprite = null;

        // itemDrops is only allocated when typeId >= 0, so this line needs that. Slot 0 is zeroed
        // afterwards so the effect cannot replay.
        if (this.itemDrops[0] > 0) {
            // Grouped units drop at the offset-adjusted centre. Ungrouped units drop one cell
            // (2560) below the centre computed above.
            if (this.groupIndex >= 0) {
                GameScreen.dropItem(this.itemDrops[0],
                    1280 + this.gridX + this.offsetX + this.width * 2560 / 2,
                    9984 + this.gridY + this.offsetY + this.height * 2560 / 2,
                    0, 0, this.flipped);
            } else {
                GameScreen.dropItem(this.itemDrops[0], dx, dy + 2560, 0, 0, this.flipped);
            }
        }
        this.itemDrops[0] = 0;
    }

    // 按 upgradeLevel 偏移后横向三段拼接 (首列/中列/尾列), 选中时用另一组帧
    final void drawBody(Graphics g, int coreOffsetX, int coreOffsetY) {
        if (this.upgradeLevel != 0) {
            // Columns 13 and 14 of upgradeData are fixed-point offsets, and >> 8 turns them into
            // pixels for drawing.
            coreOffsetX += GameScreen.upgradeData[this.upgradeLevel - 1][13] >> 8;
            coreOffsetY += GameScreen.upgradeData[this.upgradeLevel - 1][14] >> 8;
        }
        int baseFrame = 0;
        if (this.isSelected) baseFrame = 3;

        int part = 0;
        for (int i = 0; i < this.width; i++) {
            // Each column picks a frame: the first is 0, the last is 2 and the ones between are 1,
            // plus 3 when selected. Width 4 gives 0,1,1,2, drawn 10 px apart. Width 1 gives frame
            // 0 only.
            part = i == 0 ? 0 : (i == this.width - 1 ? 2 : 1);
            GameScreen.sprites[91].drawFrame(g, baseFrame + part,
                coreOffsetX + i * 10, coreOffsetY, 0);
        }
    }

    // 主渲染: 设置当前 sprite 帧, 按升级偏移绘制单位
    final void drawAt(Graphics g, int coreOffsetX, int coreOffsetY) {
        GameScreen.activeSprite = GameScreen.sprites[69];
        // The default highlight of -1 also passes this test, so only a highlight of exactly 0
        // skips the level frame.
        if (this.highlight != 0) {
            GameScreen.sprites[69].setFrame(GameScreen.levelInfo[GameScreen.levelIndex][5]);
        }
        if (this.upgradeLevel != 0) {
            coreOffsetX += GameScreen.upgradeData[this.upgradeLevel - 1][13] >> 8;
            coreOffsetY += GameScreen.upgradeData[this.upgradeLevel - 1][14] >> 8;
        }
        GameScreen.drawUnit(g,
            GameScreen.unitData[this.typeId][1],
            GameScreen.unitData[this.typeId][2],
            coreOffsetX, coreOffsetY,
            this.width, this.height,
            this.frameIndex, this.frameAlt);
    }

    // 把本单位占据的格子用 tileImage 重绘到 mapGraphics (仅 groupIndex == -1), 并按 attributes[0] 设 modeFlag
    final void eraseCells(Graphics g) {
        if (!GameScreen.hidden) {
            if (this.groupIndex == -1) {
                for (int i = 0; i < this.width; i++) {
                    for (int j = 0; j < this.height; j++) {
                        // A cell is repainted only if it still holds this unit's brickIndex or is
                        // empty (-1), so a cell now owned by another unit is left alone.
                        if (GameScreen.grid[this.gridX + i][this.gridY + j] == this.brickIndex
                            || GameScreen.grid[this.gridX + i][this.gridY + j] == -1) {
                            // Clipping to one 10x10 cell and drawing the whole tile image at the
                            // board origin copies just that cell's part of the background.
                            GameScreen.mapGraphics.setClip(
                                5 + (this.gridX + i) * 10,
                                39 + (this.gridY + j) * 10, 10, 10);
                            GameScreen.mapGraphics.drawImage(GameScreen.tileImage, 5, 39, 0);
                        }
                    }
                }
                if (g != null) {
                    // Resets the clip to the full 230x257 board area for later drawing on g.
                    g.setClip(5, 39, 230, 257);
                    GameScreen.sprites[69].setFrame(0);
                }
            } else if (g != null) {
                GameScreen.sprites[69].setFrame(0);
            }
        }
        // This check runs even when GameScreen.hidden is set: kind 12 sets modeFlag to 0, kind 13
        // sets it to 1, and other kinds leave it unchanged.
        if (this.attributes[0] == 12) { GameScreen.modeFlag = 0; return; }
        if (this.attributes[0] == 13) { GameScreen.modeFlag = 1; }
    }

    // 按所属组的 params[0] (0/1/2/4) 更新组的运动参数
    final void advance(int dir) {
        // Requires groupIndex >= 0, since it indexes GameScreen.units directly. The trig values
        // are scaled so that >> 12 divides by 4096. For example, params[5]=2560 with a cosine of
        // 4096 gives an X offset of 2560, which is one cell.
        Movement m = GameScreen.units[this.groupIndex];
        if (m.params[0] == 0) {
            m.setOffsetX(m.params[5] * GameScreen.cosAt(dir) >> 12, this.brickIndex);
            return;
        }
        if (m.params[0] == 1) {
            // Unlike mode 0, which sets the X offset from the angle each call, mode 1 adds onto
            // drift, so the Y offset accumulates over calls.
            this.drift -= m.params[5] * GameScreen.sinAt(dir) >> 12;
            m.setOffsetY(this.drift, this.brickIndex);
            return;
        }
        if (m.params[0] == 2 || m.params[0] == 4) {
            // Modes 2 and 4 only recompute params[6] when params[3] is 0 or params[10] is nonzero.
            // Otherwise the previous value stays.
            if (m.params[3] == 0 || m.params[10] != 0) {
                int sine = GameScreen.sinAt(GameScreen.angle(dir, this.phase));
                m.params[6] = (m.params[5] * sine) >> 12;
                if (m.params[0] == 4) {
                    // Mode 4 applies the very same factor sine to every mode-4 group, each scaled by
                    // its own params[5], so those groups move in sync.
                    for (int i = 0; i < GameScreen.units.length; i++) {
                        Movement mi = GameScreen.units[i];
                        if (mi != null && mi.params[0] == 4) {
                            mi.params[6] = mi.params[5] * sine >> 12;
                        }
                    }
                }
            }
        }
    }

    // unitType 为 8/9/12, 或 attributes[0] 为 15..18 时成立
    final boolean isFixedType() {
        if (this.unitType != 8 && this.unitType != 9 && this.unitType != 12) {
            switch (this.attributes[0]) {
                case 15:
                case 16:
                case 17:
                case 18:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    public final boolean contains(int cx, int cy) {
        int dx = cx - (this.gridX + this.offsetX);
        int dy = cy - (this.gridY + this.offsetY);
        // Edges are inclusive, so a point exactly on the right or bottom edge counts as inside.
        if (0 <= dx && dx <= this.width * 2560 && 0 <= dy && dy <= this.height * 2560) {
            return true;
        }
        return false;
    }

    public final boolean intersects(int x1, int y1, int pad) {
        // This clips the unit's box against the square from (x1,y1) to (x1+pad, y1+pad). Because
        // only a strictly inverted range fails, boxes that merely touch at an edge still count as
        // intersecting.
        int ax1 = this.gridX + this.offsetX < x1 ? x1 : this.gridX + this.offsetX;
        int ay1 = this.gridY + this.offsetY < y1 ? y1 : this.gridY + this.offsetY;
        int ax2 = this.gridX + this.offsetX + this.width * 2560 < x1 + pad
            ? this.gridX + this.offsetX + this.width * 2560 : x1 + pad;
        int ay2 = this.gridY + this.offsetY + this.height * 2560 < y1 + pad
            ? this.gridY + this.offsetY + this.height * 2560 : y1 + pad;
        if (ax1 > ax2) return false;
        if (ay1 > ay2) return false;
        return true;
    }

    final int countCells() {
        int cnt = 0;
        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                // Kind 11 counts only its border. A 4x3 unit has 12 cells minus 2 interior ones,
                // giving 10. Any unit 2 wide or 2 tall has no interior, so all its cells count.
                if (this.attributes[0] == 11 && y > 0 && y < this.height - 1
                    && x > 0 && x < this.width - 1) {
                    // 空心区忽略
                } else {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    final int getTopY() {
        if (this.groupIndex >= 0) return this.gridY;
        // Ungrouped bounds are converted from cells to fixed point with the upgrade offset added,
        // but without the board origin that destroy adds. Grouped units return their stored
        // coordinate unchanged.
        if (this.upgradeLevel == 0) return this.gridY * 2560;
        return this.gridY * 2560 + GameScreen.upgradeData[this.upgradeLevel - 1][14];
    }

    final int getRightX() {
        if (this.groupIndex >= 0) return this.gridX + this.width * 2560;
        if (this.upgradeLevel == 0) return (this.gridX + this.width) * 2560;
        return (this.gridX + this.width) * 2560 + GameScreen.upgradeData[this.upgradeLevel - 1][13];
    }

    final int getBottomY() {
        if (this.groupIndex >= 0) return this.gridY + this.height * 2560;
        if (this.upgradeLevel == 0) return (this.gridY + this.height) * 2560;
        return (this.gridY + this.height) * 2560 + GameScreen.upgradeData[this.upgradeLevel - 1][14];
    }

    final int getLeftX() {
        if (this.groupIndex >= 0) return this.gridX;
        if (this.upgradeLevel == 0) return this.gridX * 2560;
        return this.gridX * 2560 + GameScreen.upgradeData[this.upgradeLevel - 1][13];
    }
}
