/*
 * Draws the menus, panels, HUD bars, dialog, talk-ring and place-choice screens onto a MIDP
 * Graphics, and runs the small state steps those screens need. Almost every method reads and
 * writes static fields of GameState, so all of them share one global state. counters[1] is the
 * cursor row inside the visible window, counters[2] the scroll offset and counters[3] the list
 * length. hudDirty decides when whole panels are repainted, and gameState[14..17] hold the talk
 * ring's slot, layer, list mode and selected option. Input methods such as navigate and
 * handleKeyCombo change those fields, and the draw methods read them on the next frame.
 */
package game3;

import javax.microedition.lcdui.Graphics;

// Menu, panel and HUD drawing helpers
public class Animation extends GameState {


    // Draws the paged dialog with its page counter and side pointers
    public static void drawDialog(Graphics g, boolean overlay) {
        // The backdrop, panel, title and page text are repainted only when hudDirty is set. The
        // two pointers at the end are drawn on every call, so they stay visible between full
        // repaints.
        if (GameState.hudDirty) {
            // In overlay mode the backdrop image is skipped, and whatever is already on screen
            // stays visible above and below the panel.
            if (!overlay) { g.drawImage(GameState.images[0], 120, 0, Graphics.TOP | Graphics.HCENTER); }
            g.setColor(GameState.colorSecondary);
            // The panel covers y 80 to 240, and the two black lines at 79 and 240 frame it.
            g.fillRect(0, 80, 240, 160);
            g.setColor(0);
            g.drawLine(0, 79, 240, 79);
            g.drawLine(0, 240, 240, 240);
            byte[] text = GameState.labelData;
            byte idx_to_str = 3;
            GameState.drawCenteredText(GameState.readUtf8String(text, idx_to_str),
                    85);
            // Each page owns two consecutive stringTable entries, so the page index is doubled.
            // The text entry read is 105 + 2 * page + 1; for example, page 1 reads entry 108.
            int page_offset = GameState.pageIndex << 1;
            GameState.textFont.setStyle(0);
            byte[] dialogue = GameState.stringTable;
            int dialogue_idx = 105 + page_offset;
            GameState.textFont.drawLabel(g, GameState.textFont.wrapText(
                            GameState.readUtf8String(dialogue, dialogue_idx + 1), 140),
                    120, 160, 3);
            // The counter shows pageIndex + 1 over a fixed total of 3, so pageIndex 0 is shown as
            // "1 / 3".
            GameState.textFont.drawLabel(g, GameState.textFont.wrapText("" + (GameState.pageIndex + 1) + " / " + "3", 140), 120, 220, 3);
        }
        // The pointers sit 5 pixels from each screen edge, around the fixed centre row 160.
        drawPointer(g, 5, 160, 11, 3, 15766544); // draw pointer left
        drawPointer(g, 235, 160, 11, 1, 15766544); // draw pointer right
    }

    // Applies the selected option row
    public static void readByte() {
        // The absolute option is the cursor row plus the scroll offset, so the same cases apply
        // however far the list is scrolled.
        switch (GameState.counters[1] + GameState.counters[2]) {
            case 0: // Sound toggle
                GameState.hudDirty = true;
                // The sound flag is mirrored into save byte 80 as 1 or 0, and audio is stopped at
                // once when the flag turns off, not on the next track change.
                GameState.audioReady = !GameState.audioReady;
                GameState.gameData[80] = (byte) (GameState.audioReady ? 1 : 0);
                if (!GameState.audioReady) { GameState.stopAudio(); }
                break;

            case 1:
                GameState.hudDirty = true;
                // Byte 78 toggles between 0 and 1; any non-zero value becomes 0.
                GameState.gameData[78] = (byte) (GameState.gameData[78] == 0 ? 1 : 0);
                break;

            case 2:
                // Rows 2 and 3 both set kills to 4095. Row 3 also asks CameraController for scene
                // 98 with argument 8.
                GameState.kills = 4095;
                break;

            case 3:
                GameState.kills = 4095;
                CameraController.setNextScene(98, 8);
                break;
            default:
                break;
        }
        // Both option bytes are saved after every call, even when row 2 or 3 left them unchanged.
        GameState.saveFields(new int[]{80, 78}, GameState.gameData);
    }

    /**
     * Draws the options list, two rows or four when expanded, through drawItemList. It then
     * overlays the on/off label and the selection chevrons for the first two rows.
     */
    public static void drawOptionRows(Graphics g, boolean expanded) {
        byte lines = 2;
        if (expanded) { lines = 4; }

        // The rows are stringTable entries from 116 on, under the title entry 26, shifted by the
        // scroll offset inside drawItemList.
        drawItemList(g, GameState.stringTable, lines, 26, 116, false);

        // This uses the same centring formula as drawItemList, so the status labels line up with
        // its rows. With 2 lines the list top is 160 - 17 + 20 = 163; with 4 lines it is 160 - 34
        // + 20 = 146.
        int list_top = 160 - (lines * 17 >> 1) + 20;

        // Two option rows with on/off labels
        for (int config_row = 0; config_row < 2; config_row++) {
            // Row y sits 7 pixels below the list top and steps 17 pixels per row. For example, row
            // 1 of a two-line list is at 163 + 7 + 17 = 187.
            int y_pos = list_top + 16 - 9 + config_row * 17;

            int rect_x = 121;
            switch (config_row) {
                case 0: // sound
                    // rect_x holds the stringTable index of the status label: 121 when the option
                    // is on, 122 when it is off.
                    rect_x = (GameState.audioReady ? 121 : 122);
                    break;
                case 1:
                    rect_x = (GameState.gameData[78] == 1 ? 121 : 122);
                    break;
                default:
                    break;
            }

            // Show on/off status
            byte status_text_idx = (byte) (rect_x);
            // 121 and 122 both fit in a signed byte, so this test passes for both labels.
            if (status_text_idx > -1) {
                if (config_row < 3) {
                    GameState.textFont.drawText(g, GameState.readUtf8String(GameState.stringTable,
                            status_text_idx), 190, y_pos + 9 - 1 - 2, 1);
                }
                int total_counter = GameState.counters[1] + GameState.counters[2];
                // Chevrons are drawn only on the row that the absolute cursor (row plus scroll)
                // points at.
                if (total_counter == config_row && config_row < 3) {
                    g.setColor(15766544); // set selection indicator color
                    // The two triangles have their tips at x 162 and 217 and their bases at 167
                    // and 212, so they point outward on either side of the label at x 190.
                    drawSkewLine(g, 162, y_pos + 6 + 3, 167, y_pos + 4, 167, y_pos + 12 + 2);
                    drawSkewLine(g, 217, y_pos + 6 + 3, 212, y_pos + 4, 212, y_pos + 12 + 2);
                }
            }
        }
    }

    /**
     * Draws a four-line triangle. The first line is 7 pixels long (i = 3) and each next line is 2
     * pixels shorter, moved one pixel in the direction dir, so the tip ends 3 pixels from the base
     * at (x, y).
     */
    public static void drawArrow(Graphics g, int x, int y, int width, int color_cursor, int dir) {
        // Draw cursor triangle based on direction (up, right, down, left)
        int i = 3;
        g.setColor(color_cursor);
        switch (dir) {
            case 0: // UP
                // Up: the base is on row y and the tip three rows above it. Down mirrors this
                // below y, and right and left draw vertical lines instead.
                while (i >= 0) {
                    g.drawLine(x - i, y, x + i, y);
                    --y;
                    --i;
                }
                break;
            case 1: // RIGHT
                while (i >= 0) {
                    g.drawLine(x, y - i, x, y + i);
                    ++x;
                    --i;
                }
                break;
            case 2: // DOWN
                while (i >= 0) {
                    g.drawLine(x - i, y, x + i, y);
                    ++y;
                    --i;
                }
                break;
            case 3: // LEFT
                while (i >= 0) {
                    g.drawLine(x, y - i, x, y + i);
                    --x;
                    --i;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws three stacked rounded rectangles: a shadow body, a fill inset 2 pixels per side, and a
     * 4-pixel highlight strip along the top. Each starts half the height left of x and adds the
     * height to the width, so the rounded caps extend past both ends of x..x+width.
     */
    private static void drawIsoView(Graphics g, int x, int y, int width, int height, int fill, int shadow, int highlight) {
        // Rounded bar with shadow, body and top highlight
        g.setColor(shadow);
        g.fillRoundRect(x - (height >> 1) + 1, y + 1, width + height - 2, height - 2, 4, 4);
        g.setColor(fill);
        g.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, height - 4, 4, 4);
        g.setColor(highlight);
        g.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, 4, 2, 2);
    }

    private static void drawTab(Graphics g, int x, int y, int width, int height) {
        // Soft-key tab at the bottom of the screen
        g.setColor(0);
        // The tab is placed 8 pixels left of x at the fixed y 302 with a 52 by 16 size. Two black
        // rounded rects one pixel apart give it a bottom shadow before the accent and edge colours
        // fill it.
        g.fillRoundRect(x - 8, 302, 52, 16, 16, 16);
        g.fillRoundRect(x - 8, 303, 52, 16, 16, 16);
        g.setColor(GameState.accentColor);
        g.fillRoundRect(x - 8 + 1, 303, 50, 14, 14, 14);
        g.setColor(GameState.colorEdge);
        g.fillRoundRect(x - 8 + 1, 303, 50, 15, 14, 14);
    }

    /**
     * Fills a triangle by scanlines. Starting at the base edge, it steps one pixel at a time
     * toward the tip and draws a line between the two points where the triangle's sides cross that
     * row or column, using integer linear interpolation. The base must be exactly horizontal or
     * exactly vertical; any other base draws nothing.
     */
    private static void drawSkewLine(Graphics g, int tip_x, int tip_y, int from_x, int from_y, int to_x, int to_y) {
        // Fills a triangle from a horizontal or vertical edge to a tip
        if (from_y == to_y) {
            int step_x = -1;
            // The step sign follows the side the tip is on, so the loop always walks from the base
            // toward the tip and ends on the row tip_y.
            if (tip_y - from_y > 0) { step_x = 1; }

            g.drawLine(from_x, from_y, to_x, to_y);

            int y = from_y;
            while (y != tip_y) {
                // Each end of the span is interpolated along one side. For a base (0,4)-(8,4) and
                // a tip (4,0), row 2 gives (2-4)*(4-0)/(0-4)+0 = 2 and (2-4)*(4-8)/(0-4)+8 = 6, so
                // the span runs from 2 to 6.
                g.drawLine((y - from_y) * (tip_x - from_x) / (tip_y - from_y) + from_x, y, (y - to_y) * (tip_x - to_x) / (tip_y - to_y) + to_x, y);
                y += step_x;
            }
            // The loop stops before it reaches the tip row, so the tip is drawn here as a
            // one-pixel line.
            g.drawLine(tip_x, tip_y, tip_x, tip_y);
        } else if (from_x == to_x) {
            byte step_y = -1;
            if (tip_x > from_x) { step_y = 1; }

            g.drawLine(from_x, from_y, to_x, to_y);
            int x = from_x;
            while (x != tip_x) {
                // For a base at x-2 spanning 155..165 and a tip at (x+2, 160), column x gives
                // 2*5/4+155 = 157 and 2*(-5)/4+165 = 163. Java division truncates toward zero, so
                // the span runs from 157 to 163.
                g.drawLine(x, (x - from_x) * (tip_y - from_y) / (tip_x - from_x) + from_y, x, (x - to_x) * (tip_y - to_y) / (tip_x - to_x) + to_y);
                x += step_y;
            }
            g.drawLine(tip_x, tip_y, tip_x, tip_y);
        }
    }

    // Draws a small left or right pointer
    public static void drawPointer(Graphics g, int x, int y, int width, int dir, int color) {
        // The pointer spans 4 pixels across x on the fixed rows 155 to 165, with its tip on row
        // 160. dir 1 points right, 3 points left, and any other value draws only the colour
        // change.
        g.setColor(color);
        switch (dir) {
            case 1: // RIGHT
                drawSkewLine(g, x + 2, 160, x - 2, 155, x - 2, 165);
                break;
            case 3: // LEFT
                drawSkewLine(g, x - 2, 160, x + 2, 155, x + 2, 165);
                break;
            default:
                break;
        }
    }

    // Draws a filled triangle pointing in the given direction
    public static void drawTiledBackground(Graphics g, int x, int y, int width, int dir, int spare, int color) {
        // The triangle's half size is (width - 4) / 2. For example, width 9 gives tile_w 5 and
        // half_w 2, a triangle 4 pixels across.
        int tile_w = width - 4;
        int half_w = tile_w >> 1;

        g.setColor(color);

        // dir uses the same coding as drawArrow (0 up, 1 right, 2 down, 3 left). The tip lies
        // half_w from (x, y) in that direction and the base half_w the other way.
        switch (dir) {
            case 0: // UP
                drawSkewLine(g, x, y - half_w, x - half_w, y + half_w, x + half_w, y + half_w);
                break;
            case 1: // RIGHT
                drawSkewLine(g, x + half_w, y, x - half_w, y - half_w, x - half_w, y + half_w);
                break;
            case 2: // DOWN
                drawSkewLine(g, x, y + half_w, x - half_w, y - half_w, x + half_w, y - half_w);
                break;
            case 3: // LEFT
                drawSkewLine(g, x - half_w, y, x + half_w, y - half_w, x + half_w, y + half_w);
                break;
            default:
                break;
        }
    }

    public static void drawHud(Graphics g) {
        // debug is cleared first and set again only in the second left-label branch below, so
        // after the call it tells whether that branch drew a label.
        GameState.debug = false;
        GameState.setClipRect(g, 0, 0, 240, 320);

        // Menu selection indicators
        if (GameState.gameState[0] == 1) {
            // In state 1 the left label is forced to stringTable entry 2 and drawn even when no
            // menu is open.
            GameState.selectY = 2;
            drawTab(g, 8, 302, 36, 16);
            GameState.textFont.drawText(g, GameState.readUtf8String(GameState.stringTable, GameState.selectY), 26, 306, 1);
        }

        // Outside a menu nothing more is drawn. Inside one, loopFlag is raised so the cursor
        // sprite at the end is drawn again.
        if (GameState.inMenu) {
            GameState.loopFlag = true;
            GameState.textFont.setStyle(0);
        } else return;

        if (GameState.gameState == null) return;
        // State 2 shows only what was drawn above.
        if (GameState.gameState[0] == 2) return;

        // The value 114 is kept for the special right-corner handling at the end, and state 6
        // hides the right label.
        if (GameState.selectX >= 0 && GameState.selectX != 114 && GameState.gameState[0] != 6) {
            drawTab(g, 194, 302, 36, 16);
            GameState.textFont.drawText(g, GameState.readUtf8String(GameState.stringTable, GameState.selectX), 212, 306, 1);
        }

        if (GameState.selectY >= 0 && GameState.gameState[0] != 7) {
            // State 11 always shows stringTable entry 2 on the left.
            if (GameState.gameState[0] == 11) {
                GameState.selectY = 2;
            }
            drawTab(g, 8, 302, 36, 16);
            GameState.textFont.drawText(g, GameState.readUtf8String(GameState.stringTable, GameState.selectY), 26, 306, 1);
            GameState.debug = true;
        }

        if (GameState.selectX == 114) {
            // While gameState[50] counts down on screen 4, each call decrements it, paints the
            // corner box with the boss frame, and returns early. clearFlag is left set so the bar
            // is repainted once the count reaches zero.
            if (GameState.currentScreen == 4 && GameState.gameState[50] > 0) {
                GameState.gameState[50]--;

                g.setColor(16777215);
                g.fillRect(186, 296, 58, 1);

                g.setColor(GameState.colorDark);
                g.fillRect(186, 297, 58, 24);

                g.setColor(GameState.colorFill);
                g.fillRect(186, 304, 58, 16);
                g.setColor(GameState.accentColor);
                g.fillRect(186, 304, 58, 8);

                GameState.boss.drawFrame(g, 209, 325, 0, 0, 0);

                GameState.clearFlag = true;
                GameState.loopFlag = true;
                return;
            }

            // This runs on the first call after the countdown ends. Setting hudDirty makes
            // drawStatusBar repaint the whole top bar over the corner box.
            if (GameState.clearFlag) {
                GameState.clearFlag = false;
                GameState.hudDirty = true;
                drawStatusBar(g);
            }

            // The cursor sprite is drawn only when loopFlag asks for it and the menu overlay is
            // closed. Clearing the flag keeps it from being redrawn on every frame.
            if (GameState.loopFlag && !GameState.menuOpen) {
                GameState.cursorSprite.drawSprite(g, 0, 209, 325, 0, 0, 0);
                GameState.loopFlag = false;
            }
        }
    }

    public static int blendColor(int from, int to, int step, int steps) {
        // Linear color interpolation: blends from -> to by the ratio step/steps,
        // with step clamped to 0..steps
        if (step < 0) {
            // steps must be above zero, because each channel is divided by it.
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }

        // Extract RGB components
        int red_from = from >> 16 & 255;
        int green_from = from >> 8 & 255;
        int blue_from = from & 255;

        int red_to = to >> 16 & 255;
        int green_to = to >> 8 & 255;
        int blue_to = to & 255;

        // The multiplication comes before the division, so the ratio keeps full integer precision.
        // Example: blue from 0 to 255 at step 2 of 5 gives 0 + 255*2/5 = 102.
        int interpolated_red = red_from + (red_to - red_from) * step / steps;
        int interpolated_green = green_from + (green_to - green_from) * step / steps;
        int interpolated_blue = blue_from + (blue_to - blue_from) * step / steps;

        // Pack components back to RGB with an opaque alpha (0xFF000000)
        return -16777216 + (interpolated_red << 16) + (interpolated_green << 8) + interpolated_blue;
    }

    // Render header bar using item list drawing with fixed base index
    public static void drawHeaderBar(Graphics g, int rows) {
        // Shows up to 2 rows from stringTable starting at entry 8. rows is passed as the title
        // entry, and true selects the centred item-table layout.
        drawItemList(g, GameState.stringTable, 2, rows, 8, true);
    }

    /**
     * Draws the question panel. The prompt is areaTexts entry gameState[12], drawn with an
     * optional speaker portrait and gauge, followed by one button per answer choice, with
     * gameState[13] as the highlighted answer.
     */
    public static void drawTextPanel(Graphics g) {
        // Labels are reloaded only when the prompt index has changed since the last draw.
        // selectedIndex is set to the drawn prompt further down.
        if (GameState.selectedIndex != GameState.gameState[12]) {
            GameState.labels[0] = GameState.readUtf8String(GameState.areaTexts, GameState.gameState[12]);

            // Load the answer labels
            for (int item_idx = 0; item_idx < GameState.answerChoices.length; ++item_idx) {
                // labels[0] is the prompt and labels[1..n] are the answers, read from field 0 of
                // each answerChoices row, so labels needs room for n + 1 entries.
                GameState.labels[item_idx + 1] = GameState.readUtf8String(GameState.areaTexts, GameState.answerChoices[item_idx][0]);
            }
        }

        if (GameState.labels[0] == null) return;  // Exit if the prompt is not loaded

        String full_prompt = GameState.labels[0];
        String wrapped_prompt = GameState.textFont.wrapText(full_prompt, 172);  // Wrap text to 172px
        int text_lines = FrameRenderer.countLineBreaks(wrapped_prompt);

        // A prompt with no line breaks still counts as one line, and at least two lines are
        // reserved; header_lines adds one more. A one-line prompt therefore goes 1, then 2, then 3
        // header lines.
        text_lines = text_lines == 0 ? text_lines + 1 : text_lines;
        int reserved_lines = text_lines < 2 ? text_lines + 1 : text_lines;
        int header_lines = reserved_lines + 1;

        // The default of 160 applies to any layoutMode other than 0, 1 and 2.
        int anchorY = 160;
        // Vertical position depending on layout mode
        switch (GameState.layoutMode) {
            case 0:
                anchorY = 92;
                // In mode 0 the panel moves down 21 pixels for each answer beyond three. For
                // example, five answers give 92 + 2*21 = 134.
                if (GameState.answerChoices.length > 3) {
                    anchorY = 92 + (GameState.answerChoices.length - 3) * 21;
                }
                break;

            case 1:
                anchorY = 40;
                break;

            case 2:
                anchorY = 240;
                // In mode 2 each answer beyond the first moves the panel 21 pixels further down.
                // For example, three answers give 240 + 2*21 = 282.
                if (GameState.answerChoices.length > 1) {
                    anchorY = 240 + (GameState.answerChoices.length - 1) * 21;
                }
                break;

            default:
                break;
        }

        // The panel is redrawn every frame
        GameState.hudDirty = true;

        if (GameState.selectedIndex != GameState.gameState[12] || GameState.hudDirty || GameState.ready) {
            int answer_lines = 0;
            int padding_rows = 0;

            // Answers that fit on one line at 176 pixels are counted in padding_rows, because the
            // buttons below draw them two lines tall. answer_lines sums each answer's line count
            // at the narrower width of 164.
            for (int b = 0; b < GameState.answerChoices.length; ++b) {
                int measured = GameState.textFont.measureText(GameState.labels[b + 1], 176);
                if (measured == 1) {
                    ++padding_rows;
                }

                answer_lines += GameState.textFont.measureText(GameState.labels[b + 1], 164);
            }

            GameState.setTopColor(0x4074F8);
            // The height stacks 17 pixels per header line, a 17-pixel spacer, 17 per answer line,
            // a 12-pixel margin and 17 per padded answer; the top sits half the header above
            // anchorY. Example: 3 header lines and two answers of 2 lines each give 51+17+68+12 =
            // 148.
            GameState.drawPanel(g, 8, anchorY - (header_lines * 17 >> 1),
                    224, header_lines * 17 + 17 + answer_lines * 17 + 12 +
                            padding_rows * 17, null, null,
                    -1, 16, 8);
            GameState.clearTopColor();

            // A chosenIndex of -2 or below means no speaker, -1 means the player, and 0 or more is
            // an index into objects.
            if (GameState.chosenIndex > -2) {
                GameState.dialogStrings[0].length();
                if (GameState.chosenIndex != -1) {
                    // The gauge shows the displayed value gameState[30] against the speaking
                    // object's character number params[12].
                    drawGauge(g, 154, anchorY - (header_lines * 17 >> 1) - 15 + 18, GameState.gameState[30], GameState.objects[GameState.chosenIndex].params[12]);
                }
                GameState.textFont.setStyle(0);
                GameState.textFont.drawText(g, GameState.dialogStrings[0], 41, anchorY - (header_lines * 17 >> 1) - 7 + 14, 36);
                // The clip limits the portrait to a 33-pixel band that starts 14 pixels above the
                // panel top, so only its upper part shows.
                GameState.setClipRect(g, 0, anchorY - (header_lines * 17 >> 1) - 14, GameState.screenWidth, 33);

                if (GameState.chosenIndex > -1) {
                    // Draw NPC portrait
                    int portrait_x = 23;
                    int portrait_y = anchorY - (header_lines * 17 >> 1) - 7 + 54;

                    // Only objects of kind 4 get a portrait. Its frame comes from byte 1 of that
                    // character's 201-byte codeTable row.
                    if (GameState.objects[GameState.chosenIndex].kind == 4) {
                        GameState.objects[GameState.chosenIndex].drawPart(g, GameState.portraitSheet,
                                GameState.codeTable[GameState.objects[GameState.chosenIndex].params[12] * 201 + 1], portrait_x, portrait_y);
                    }

                } else if (GameState.chosenIndex == -1) {
                    // Draw player portrait
                    Actor.player.drawPart(g, GameState.timer, GameState.gameData[0], 23, anchorY - (header_lines * 17 >> 1) - 7 + 54);
                }

                // With showGrid on, the clip goes back to the play area; otherwise it stays on the
                // portrait band while the prompt is drawn.
                if (GameState.showGrid) {
                    GameState.setClipRect(g, 0, GameState.margin, GameState.screenWidth, GameState.viewHeight);
                }
            }

            // Draw the wrapped prompt
            GameState.textFont.setStyle(1);
            // The prompt is drawn in style 1 at x 34, about one header line below the panel top.
            GameState.textFont.drawLabel(g, wrapped_prompt, 34, anchorY - (header_lines * 17 >> 1) + 7 + 14 + 3, 20);

            GameState.selectedIndex = GameState.gameState[12];
        }

        // Answer buttons start 42 pixels below anchorY and stack with a one-pixel gap between
        // them.
        int row_y = anchorY + 17 + 25;

        for (int b = 0; b < GameState.answerChoices.length; ++b) {
            int measured = GameState.textFont.measureText(GameState.labels[b + 1], 176);
            // One-line answers get two-line buttons, so every button is at least 2*15+5 = 35
            // pixels tall.
            if (measured == 1) { measured = 2; }

            int button_height = measured * 15 + 5;
            GameState.textFont.setStyle(1);

            // The highlighted answer gets its own bottom colour and style 0; all other buttons use
            // style 1.
            if (b == GameState.gameState[13]) {
                GameState.setBottomColor(0x4476FC);
                GameState.textFont.setStyle(0);
            }

            GameState.drawButton(g, 21, row_y - 2, 198, button_height, 8);
            // The bottom colour is cleared after each button, so the highlight colour does not
            // carry over to the next row.
            GameState.clearBottomColor();

            GameState.textFont.drawText(g, GameState.labels[b + 1], 32, row_y + button_height / 2 - 2, 176, 6);
            row_y += button_height + 1;
        }
    }


    /**
     * Draws the talk ring: a centre icon with four slots (top, right, bottom, left), each slot
     * able to open an option list that stacks upward from its box. gameState[14] is the slot, [15]
     * the layer, [16] the list mode (0 none, 1 fixed, 2 generated) and [17] the fixed list's
     * cursor.
     */
    public static void drawTalkRing(Graphics g) {
        // The backdrop image is clipped to the 24..296 band so the top and bottom bars stay
        // intact, then the clip is reset to the full 240x320 screen.
        GameState.setClipRect(g, 0, 24, 240, 272);
        g.drawImage(GameState.images[0], 0, 168, Graphics.TOP | Graphics.LEFT);
        GameState.setClipRect(g, 0, 0, 240, 320);


        // The ring step runs only once a step is pending and 300 ms have accumulated. The
        // accumulator and the pending fields are cleared at the end of this block whichever branch
        // ran.
        if (GameState.stepPending != 0 && (GameState.frameTime += GameState.frameDelta) >= 300L) {
            // This is the layer's first exitTable row. Each layer above 0 owns four consecutive
            // rows, one per slot, so layer 2 slot 1 uses row 4 + 1 = 5.
            int layer_to_check = GameState.gameState[15] - 1 << 2;

            if (GameState.gameState[15] == 0) {
                // From the top layer, a step enters layer pendingGroup + 1 with the cursor on slot
                // 0.
                GameState.gameState[15] += GameState.pendingGroup + 1;
                GameState.gameState[14] = 0;

            } else if (GameState.gameState[15] == 1 && GameState.gameState[16] == 0 &&
                    (GameState.gameState[14] == 0 || GameState.gameState[14] == 1)) {
                // On layer 1, slots 0 and 1 open the generated option list (mode 2) with its
                // cursor on the last row.
                GameState.gameState[16] = 2;

                GameState.lastIndex = GameState.exitTable[GameState.gameState[14] + layer_to_check].length - 1;

                if (GameState.gameState[14] == 0) {
                    // This branch already requires gameState[14] to be 0, so slot is 0 here and
                    // only the first case of the switch below can apply.
                    int slot = GameState.gameState[14];
                    // The speaking NPC is found through objects; params[12] is its character
                    // number, which selects its 201-byte row in codeTable.
                    Actor target = GameState.objects[GameState.indexOfEntity(Actor.activeNpc)];
                    int npc_id = target.params[12];

                    int layer_to_check1 = GameState.gameState[15] - 1 << 2;
                    int step = GameState.exitTable[GameState.gameState[14] + layer_to_check1].length;

                    // All picks are reset to -1 first, so the duplicate test below cannot match
                    // leftovers from an earlier talk.
                    for (int i = 0; i < step; ++i) {
                        GameState.topicPicks[i] = -1;
                    }

                    if (GameState.gameState[14] == 0) {
                        int firstCode = -1;
                        int codeCount = -1;
                        int pick = -1;
                        byte pick_class = -1;

                        switch (slot) {
                            case 0:
                                // Slot 0 draws from the 169 codes 32 to 200; slot 1 would draw
                                // from 197 to 208.
                                firstCode = 32;
                                codeCount = 169;
                                break;

                            case 1:
                                firstCode = 197;
                                codeCount = 12;
                                break;

                            default:
                                break;
                        }

                        // Each pick is retried until it is unused and its code fits the slot
                        int roll = 1;
                        // roll starts at 1, so the loop body runs at least once. The first pick
                        // needs code class 1 or 4.
                        while (pick_class != 1 && pick_class != 4 || roll == 1) {
                            // Picks fall in firstCode..firstCode+codeCount-1, so slot 0 draws codes 32..200. That keeps
                            // them inside the 201-byte codeTable row of this character.
                            int rnd = (GameState.random.nextInt() & Integer.MAX_VALUE) % codeCount + firstCode;
                            roll = 0;
                            for (int k = 0; k < step; ++k) {
                                // topicPicks holds picks minus 32 and starts at -1, so unfilled
                                // slots never match a real pick.
                                if (rnd == GameState.topicPicks[k] + 32) {
                                    roll = 1;
                                }
                            }
                            pick = rnd;
                            pick_class = GameState.codeTable[npc_id * 201 + pick];
                        }

                        // Picks are stored minus 32, so they index pickTexts and animData entries
                        // directly in the generated list further down.
                        GameState.topicPicks[0] = pick - 32;

                        roll = 1;
                        // The second pick needs class 2, the third class 0 and the fourth class 1
                        // or 4 again, so each talk mixes these classes.
                        while (pick_class != 2 || roll == 1) {
                            int rnd = (GameState.random.nextInt() & Integer.MAX_VALUE) % codeCount + firstCode;
                            roll = 0;
                            for (int k = 0; k < step; ++k) {
                                if (rnd == GameState.topicPicks[k] + 32) {
                                    roll = 1;
                                }
                            }
                            pick = rnd;
                            pick_class = GameState.codeTable[npc_id * 201 + pick];
                        }

                        GameState.topicPicks[1] = pick - 32;

                        roll = 1;
                        while (pick_class != 0 || roll == 1) {
                            int rnd = (GameState.random.nextInt() & Integer.MAX_VALUE) % codeCount + firstCode;
                            roll = 0;
                            for (int k = 0; k < step; ++k) {
                                if (rnd == GameState.topicPicks[k] + 32) {
                                    roll = 1;
                                }
                            }
                            pick = rnd;
                            pick_class = GameState.codeTable[npc_id * 201 + pick];
                        }

                        GameState.topicPicks[2] = pick - 32;

                        roll = 1;
                        while (roll == 1 || pick_class != 4 && pick_class != 1) {
                            int rnd = (GameState.random.nextInt() & Integer.MAX_VALUE) % codeCount + firstCode;
                            roll = 0;
                            for (int k = 0; k < step; ++k) {
                                if (rnd == GameState.topicPicks[k] + 32) {
                                    roll = 1;
                                }
                            }
                            pick = rnd;
                            pick_class = GameState.codeTable[npc_id * 201 + pick];
                        }

                        GameState.topicPicks[3] = pick - 32;

                        // Shuffle the four picks
                        if (!GameState.unlocked) {
                            int[] rand_offsets = new int[4];

                            for (int k = 0; k < 4; ++k) {
                                rand_offsets[k] = -1;
                            }

                            // Unless unlocked is set, the four picks are shuffled. The first pick
                            // goes into a random slot, and each next pick retries random slots
                            // until it finds one still at -1. Picks are never negative, so -1
                            // marks a free slot; with unlocked set, the classes stay in the order
                            // they were drawn.
                            rand_offsets[(GameState.random.nextInt() & Integer.MAX_VALUE) % 4] = GameState.topicPicks[0];

                            int placed = 1;
                            while (placed < 4) {
                                int rnd = (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
                                if (rand_offsets[rnd] == -1) {
                                    rand_offsets[rnd] = GameState.topicPicks[placed];
                                    ++placed;
                                }
                            }

                            for (int k = 0; k < 4; ++k) {
                                GameState.topicPicks[k] = rand_offsets[k];
                            }
                        }

                        // pickClasses is read after the shuffle, so each code class stays matched to its
                        // shuffled row.
                        GameState.pickClasses[0] = GameState.codeTable[npc_id * 201 + (GameState.topicPicks[0] + 32)];
                        GameState.pickClasses[1] = GameState.codeTable[npc_id * 201 + (GameState.topicPicks[1] + 32)];
                        GameState.pickClasses[2] = GameState.codeTable[npc_id * 201 + (GameState.topicPicks[2] + 32)];
                        GameState.pickClasses[3] = GameState.codeTable[npc_id * 201 + (GameState.topicPicks[3] + 32)];
                    }
                }

            } else if (GameState.gameState[15] == 2 && GameState.gameState[16] == 0 &&
                    GameState.gameState[14] == 0) {
                // On layer 2, slot 0 opens the fixed option list (mode 1) with its cursor on the
                // last row.
                GameState.gameState[16] = 1;

                GameState.gameState[17] = GameState.exitTable[GameState.gameState[14] + layer_to_check].length - 1;

            } else {
                // Any other step confirms the current choice: the pending option becomes the
                // selection, and decideReaction receives the action row and the chosen row.
                GameState.startTime = 0L;
                GameState.gameState[17] = GameState.pendingOption;
                // action is the same row index as exitTable uses: slot + 4 * (layer - 1).
                int action = GameState.gameState[14] + (GameState.gameState[15] - 1 << 2);
                Actor npc = Actor.activeNpc;

                // This is the byte at 150 + 19 * character number. Comparing it before and after
                // decideReaction detects the step that first reaches 30.
                byte regard_before = GameState.gameData[150 + npc.params[12] * 19];

                // Generated lists (mode 2) keep their cursor in lastIndex, and fixed lists keep it
                // in gameState[17].
                if (GameState.gameState[16] != 2) {
                    FrameRenderer.decideReaction(action, GameState.gameState[17]);
                } else {
                    FrameRenderer.decideReaction(action, GameState.lastIndex);
                }


                // If the confirmed slot is the one marked by moveGroup and moveIndex, all three
                // mark fields are cleared.
                if (GameState.gameState[15] - 1 == GameState.moveGroup &&
                        GameState.gameState[14] == GameState.moveIndex) {
                    GameState.moveGroup = -1;
                    GameState.moveIndex = -1;
                    GameState.moveSlot = -1;
                }

                // The ring returns to the top layer with slot, list mode, selection and lastIndex
                // all at zero.
                GameState.gameState[14] = 0;
                GameState.gameState[15] = 0;
                GameState.gameState[16] = 0;
                GameState.gameState[17] = 0;
                GameState.lastIndex = 0;

                byte regard_after = GameState.gameData[150 + npc.params[12] * 19];

                int rewarded = GameState.gameData[150 + npc.params[12] * 19 + 6] > 0 ? 1 : 0;

                // The reward fires when the byte rises from below 30 to 30 or more while byte +6
                // of that character's record is still 0. Setting byte +6 to 1 keeps this branch
                // from firing again for that character while it stays set.
                if (regard_after >= 30 && regard_before < 30 && rewarded == 0) {
                    GameState.gameState[43] = 110;
                    GameState.gameState[41] = -1;
                    GameState.gameState[42] = 42;
                    GameState.gameData[150 + npc.params[12] * 19 + 6] = 1;
                    GameState.coinFlag = 1;
                }
                FrameRenderer.setScreen(0);
            }

            GameState.stepPending = 0;
            GameState.frameTime = 0L;
            GameState.pendingGroup = -1;
            GameState.pendingOption = -1;
        }

        // gameData[0] picks the portrait style: 1 gives style 1, and any other value gives style
        // 0. Both branches draw the same sprite at (50, 220).
        int gender_type = GameState.gameData[0];

        if (gender_type == 1) {
            GameState.portraitSprite.setStyle(1);
            GameState.portraitSprite.drawSprite(g, 0, 50, 220, 0, 0, 0);

        } else {
            GameState.portraitSprite.setStyle(0);
            GameState.portraitSprite.drawSprite(g, 0, 50, 220, 0, 0, 0);
        }

        // Layer path elements
        if (GameState.gameState[15] > 0) {
            // turnTable[0] holds the centre icon of each layer above 0, indexed by layer - 1.
            GameState.uiSprite.drawSprite(g, GameState.turnTable[0][GameState.gameState[15] - 1], 50, 221, 0, 0, 0);
        }

        if (GameState.gameState[16] > 0) {
            GameState.textFont.setStyle(1);
        } else {
            GameState.textFont.setStyle(0);
        }

        // Draw outer frame
        if (GameState.pendingGroup == -1) {
            byte frame_type = 2;
            switch (GameState.gameState[14]) {
                case 0:
                    drawFramedRect(g, 60, 172, 170, 22, frame_type);
                    break;
                case 1:
                    drawFramedRect(g, 95, 209, 170, 22, frame_type);
                    break;
                case 2:
                    drawFramedRect(g, 60, 246, 170, 22, frame_type);
                    break;
                case 3:
                    drawFramedRect(g, 27, 209, 170, 22, frame_type);
                    break;
                default:
                    break;
            }
        } else {
            byte frame_type = 1;

            switch (GameState.gameState[14]) {
                case 0:
                    drawFramedRect(g, 60, 172, 170, 22, frame_type);
                    break;
                case 1:
                    drawFramedRect(g, 95, 209, 170, 22, frame_type);
                    break;
                case 2:
                    drawFramedRect(g, 60, 246, 170, 22, frame_type);
                    break;
                case 3:
                    drawFramedRect(g, 27, 209, 170, 22, frame_type);
                    break;
                default:
                    break;
            }
        }

        // The NPC is looked up again here because the earlier lookup only runs inside the
        // pending-step block. params[14] feeds the getFlag checks, and params[12] is the character
        // number.
        Actor npc = GameState.objects[GameState.indexOfEntity(Actor.activeNpc)];
        int npc_code = npc.params[14];
        int npc_index = npc.params[12];

        if (GameState.activeIndex == npc_index) {
            GameState.hovered = true;
        } else {
            GameState.hovered = false;
        }

        // timeLimit only grows in this method, so once it passes 1000 ms, blinkState toggles on
        // every call while moveGroup is set.
        if (GameState.moveGroup != -1 && (GameState.timeLimit += GameState.frameDelta) > 1000L) {
            if (GameState.blinkState == 1) {
                GameState.blinkState = 0;
            } else {
                GameState.blinkState = 1;
            }
        }

        GameState.textFont.setStyle(1);
        // The selected slot's title is drawn inside its box between underscores.
        // pathTable[layer][slot] gives its levelData entry.
        switch (GameState.gameState[14]) {
            case 0:
                GameState.textFont.drawText(g, "_" + GameState.readUtf8String(
                        GameState.levelData, GameState.pathTable[GameState.gameState[15]][0]) + "_", 67, 185, 6);
                break;

            case 1:
                // On layer 2 the right slot shows levelTitle instead of a table entry.
                if (GameState.gameState[15] == 2) {
                    GameState.textFont.drawText(g, "_" + GameState.levelTitle + "_", 98, 222, 6);
                } else {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.levelData, GameState.pathTable[GameState.gameState[15]][1]) + "_", 98, 222, 6);
                }
                break;

            case 2:
                // Flag (2,2) of this NPC makes layer 2's bottom slot show levelData entry 44.
                if (GameState.gameState[15] == 2 && FrameRenderer.getFlag(npc_code, 2, 2) == 1) {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.levelData, 44) + "_", 67, 259, 6);
                } else {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(
                            GameState.levelData, GameState.pathTable[GameState.gameState[15]][2]) + "_", 67, 259, 6);
                }
                break;

            case 3:
                // On layer 2 the left slot shows entry 42 when gameData[86] holds this NPC's
                // number. On layer 3 it shows entry 9 when flag (2,5) is set.
                if (GameState.gameState[15] == 2 && GameState.gameData[86] == npc_index) {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.levelData, 42) + "_", 30, 222, 6);
                } else if (GameState.gameState[15] == 3 && FrameRenderer.getFlag(npc_code, 2, 5) == 1) {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.levelData, 9) + "_", 30, 222, 6);
                } else {
                    GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.levelData, GameState.pathTable[GameState.gameState[15]][3]) + "_", 30, 222, 6);
                }
                break;
            default:
                break;
        }

        // An exception anywhere in the icon drawing skips the remaining icons, but the option
        // lists below are still drawn.
        try {
            // The top icon is drawn with no list open, or with a list open on any slot except the
            // left one.
            if (GameState.gameState[16] == 0 || (GameState.gameState[16] == 1 || GameState.gameState[16] == 2) && GameState.gameState[14] != 3) {

                GameState.uiSprite.drawSprite(g, GameState.turnTable[GameState.gameState[15]][0], 50, 187, 0, 0, 0); // Top Icon

                byte top_edge_x1 = 47;
                int top_edge_y1 = 179;

                g.setColor(1870806);

                // Condition A: the top icon is the marked one on the first layer
                boolean moving_top_locally = GameState.moveGroup == 0 && GameState.gameState[15] == 0;

                // Condition B: the top icon is the marked one on the following layer
                boolean moving_top_globally = GameState.moveIndex == 0
                        && GameState.gameState[15] == GameState.moveGroup + 1
                        && (GameState.gameState[14] != 0 || GameState.gameState[16] != 1 && GameState.gameState[16] != 2
                        || GameState.moveSlot == -1);

                // The animated mark (sprites 192 to 205, advancing with animFrame) is drawn only
                // while the hovered NPC is the active one. A global mark is hidden while its own
                // slot's list is open, unless moveSlot is -1.
                if ((moving_top_locally || moving_top_globally) && GameState.hovered) {
                    int shadow_sprite = 192 + GameState.animFrame % 14;
                    GameState.uiSprite.drawSprite(g, shadow_sprite, top_edge_x1, top_edge_y1, 0, 0, 0); // Top Shadow
                }
            }

            // The right icon is skipped while the left slot is selected, and on layer 2 it also
            // depends on levelTitle.
            if (GameState.gameState[14] != 3 && (GameState.gameState[15] != 2 || GameState.levelTitle != "")) {
                GameState.uiSprite.drawSprite(g, GameState.turnTable[GameState.gameState[15]][1], 84, 221, 0, 0, 0); // Right Icon

                byte right_edge_x1 = 81;
                int right_edge_y1 = 213;

                boolean moving_right_locally = GameState.moveGroup == 1 && GameState.gameState[15] == 0;

                boolean moving_right_globally = GameState.moveIndex == 1
                        && GameState.gameState[15] == GameState.moveGroup + 1
                        && (GameState.gameState[14] != 1 || GameState.gameState[16] != 1 && GameState.gameState[16] != 2
                        || GameState.moveSlot == -1);

                if ((moving_right_locally || moving_right_globally) && GameState.hovered) {
                    int shadow_sprite = 192 + GameState.animFrame % 14;
                    GameState.uiSprite.drawSprite(g, shadow_sprite, right_edge_x1, right_edge_y1, 0, 0, 0); // Right Shadow

                }
            }

            // Layer 2 draws neither a bottom icon nor a left icon.
            if (GameState.gameState[15] != 2) {
                GameState.uiSprite.drawSprite(g, GameState.turnTable[GameState.gameState[15]][2], 50, 255, 0, 0, 0); // Bottom Icon

                byte bottom_edge_x1 = 47;
                int bottom_edge_y1 = 247;

                boolean moving_bottom_locally = GameState.moveGroup == 2 && GameState.gameState[15] == 0;

                boolean moving_bottom_globally = GameState.moveIndex == 2
                        && GameState.gameState[15] == GameState.moveGroup + 1
                        && (GameState.gameState[14] != 2 || GameState.gameState[16] != 1 && GameState.gameState[16] != 2
                        || GameState.moveSlot == -1);

                if ((moving_bottom_locally || moving_bottom_globally) && GameState.hovered) {
                    int shadow_sprite = 192 + GameState.animFrame % 14;
                    GameState.uiSprite.drawSprite(g, shadow_sprite, bottom_edge_x1, bottom_edge_y1, 0, 0, 0); // Bottom Shadow

                }

                byte left_edge_x = 16;
                int left_edge_y = 221;

                GameState.uiSprite.drawSprite(g, GameState.turnTable[GameState.gameState[15]][3], left_edge_x, left_edge_y, 0, 0, 0); // Left Icon

                byte left_edge_x1 = 17;
                int left_edge_y1 = 213;

                boolean moving_left_locally = GameState.moveGroup == 3 && GameState.gameState[15] == 0;

                boolean moving_left_globally = GameState.moveIndex == 3
                        && GameState.gameState[15] == GameState.moveGroup + 1
                        && (GameState.gameState[14] != 3 || GameState.gameState[16] != 1 && GameState.gameState[16] != 2
                        || GameState.moveSlot == -1);

                if ((moving_left_locally || moving_left_globally) && GameState.hovered) {
                    int shadow_sprite = 192 + GameState.animFrame % 14;
                    GameState.uiSprite.drawSprite(g, shadow_sprite, left_edge_x1, left_edge_y1, 0, 0, 0); // Left Shadow
                }

            }
        } catch (Exception e) {}


        // Size and position of the option list for the current state
        int layer_index = GameState.gameState[15] - 1 << 2;
        // This is the exitTable row of the selected slot, the same index as action in the step
        // block.
        int current_layer_index = GameState.gameState[14] + layer_index;

        int selected_row = -1;
        int option_count = -1;
        int list_x = -1;
        int list_width = -1;
        int row_height = -1;
        int list_base_y = -1;

        // Geometry is set only for states that list options. Otherwise the -1 placeholders stay,
        // and the loops below run zero times because option_count stays -1.
        if ((GameState.gameState[16] == 1 || GameState.gameState[16] == 2) &&
                (GameState.gameState[15] == 1 ||
                        GameState.gameState[15] == 2 && GameState.gameState[14] == 0 ||
                        GameState.gameState[15] == 3 && GameState.gameState[14] == 3 && FrameRenderer.getFlag(npc_code, 2, 5) == 1)) {

            // Option rows are 168 pixels wide and 19 tall. Their base boxes line up with the slot
            // boxes drawn earlier, with small x offsets.
            list_width = 168;
            row_height = 19;

            switch (GameState.gameState[14]) {
                case 0:
                    list_x = 62;
                    list_base_y = 171;
                    break;

                case 1:
                    list_x = 105;
                    list_base_y = 209;
                    break;

                case 2:
                    list_x = 62;
                    list_base_y = 247;
                    break;

                case 3:
                    list_x = 19;
                    list_base_y = 209;
                    break;

                default:
                    break;
            }

            // Row 11 is replaced by a single -1 entry unless it already has exactly one entry
            // while bit 8 of kills is set. The selection becomes 0 with the bit set and -1 without
            // it. A lone -1 entry gives option_count 0, so that list shows no rows.
            if ((GameState.gameState[14] + layer_index) == 11) {
                boolean is_match = (GameState.kills & 8) != 0;

                if (GameState.exitTable[GameState.gameState[14] + layer_index].length != (is_match ? 1 : 0)) {
                    int[] set_array = new int[] {-1};
                    GameState.exitTable[11] = set_array;
                    GameState.gameState[17] = (is_match ? 1 : 0) - 1;
                }
            }

            if (GameState.gameState[16] == 1) {
                // A list whose first entry is -1 counts as empty.
                if (GameState.exitTable[GameState.gameState[14] + layer_index][0] == -1) {
                    option_count = 0;
                } else {
                    option_count = GameState.exitTable[GameState.gameState[14] + layer_index].length;
                }

                selected_row = GameState.gameState[17];

            } else if (GameState.gameState[16] == 2) {
                if (GameState.exitTable[GameState.gameState[14] + layer_index][0] == -1) {
                    option_count = 0;
                } else {
                    option_count = GameState.exitTable[GameState.gameState[14] + layer_index].length;
                }

                // Generated lists take their highlighted row from lastIndex.
                selected_row = GameState.lastIndex;
            }
        }

        // Draw the option frames behind the text
        if (GameState.gameState[16] == 1 &&
                (GameState.gameState[15] == 1 || GameState.gameState[15] == 2 || GameState.gameState[15] == 3)
                || GameState.gameState[16] == 2 && GameState.gameState[15] == 1) {
            // Frames are drawn for fixed lists on layers 1 to 3 and for generated lists on layer
            // 1. flags[8] makes drawFramedRect pulse the row that matches the move mark, and it is
            // cleared after every row so no other box pulses.
            int row = 0;

            while (row < option_count) {
                if (GameState.moveSlot == row &&
                        (GameState.gameState[15] - 1) == GameState.moveGroup &&
                        GameState.gameState[14] == GameState.moveIndex) {
                    GameState.flags[8] = true;
                } else {
                    GameState.flags[8] = false;
                }

                if (row != selected_row) {
                    // Rows stack upward, 19 pixels apart, starting one row above the base box.
                    // Only the row at selected_row gets palette 1.
                    drawFramedRect(g, list_x, list_base_y - (row + 1) * 19, list_width, row_height, 0);
                } else {
                    drawFramedRect(g, list_x, list_base_y - (row + 1) * 19, list_width, row_height, 1);
                }

                GameState.flags[8] = false;
                ++row;
            }
        }

        // Text position of the option list
        int render_text_x = -1;
        int render_text_y = -1;

        if ((GameState.gameState[16] == 1 || GameState.gameState[16] == 2) &&
                (GameState.gameState[15] == 1 || GameState.gameState[15] == 2 || GameState.gameState[15] == 3)) {

            // Text origins sit a few pixels right of each list's frame. The width passed to
            // drawClippedText is list_width minus that offset, for example 168 - (67 - 62) = 163
            // for the top slot.
            switch (GameState.gameState[14]) {
                case 0:
                    render_text_x = 67;
                    render_text_y = 182;
                    break;

                case 1:
                    render_text_x = 116;
                    render_text_y = 222;
                    break;

                case 2:
                    render_text_x = 67;
                    render_text_y = 260;
                    break;

                case 3:
                    render_text_x = 26;
                    render_text_y = 222;
                    break;

                default:
                    break;
            }
        }

        // Draw the option texts
        if (GameState.gameState[16] == 1 &&
                (GameState.gameState[15] == 1 || GameState.gameState[15] == 2 || GameState.gameState[15] == 3)) {
            int row = 0;

            while (row < option_count) {
                // In fixed lists the selected row uses style 0 and the other rows style 1; the
                // generated list below uses the opposite styles.
                if (row != GameState.gameState[17]) {
                    GameState.textFont.setStyle(1);
                } else {
                    GameState.textFont.setStyle(0);
                }

                if (GameState.moveSlot == row &&
                        (GameState.gameState[15] - 1) == GameState.moveGroup &&
                        GameState.gameState[14] == GameState.moveIndex) {

                    // A marked row blinks: style 1 on frames 5 to 9 of every 10 and style 0 on
                    // frames 0 to 4, overriding the selection style.
                    if (GameState.animFrame % 10 > 4) {
                        GameState.textFont.setStyle(1);
                    } else {
                        GameState.textFont.setStyle(0);
                    }
                }

                // Each row's text is the levelData entry named by the list's exitTable row, and
                // rows stack 19 pixels upward.
                GameState.drawClippedText(g,
                        GameState.readUtf8String(GameState.levelData, GameState.exitTable[GameState.gameState[14] + layer_index][row]),
                        GameState.textFont, render_text_x,
                        render_text_y - (row + 1) * 19, list_width - (render_text_x - list_x),
                        row == selected_row, 6);

                ++row;
            }
        }

        // The generated option texts
        if (GameState.gameState[16] == 2 && GameState.gameState[15] == 1) {
            int row = 0;
            String option_text = "";

            while (row < option_count) {
                if (row == selected_row) {
                    GameState.textFont.setStyle(1);
                } else {
                    GameState.textFont.setStyle(0);
                }

                // Generated texts depend on the exitTable row. Row 0 shows the picked topics from
                // pickTexts, loaded from resource 60 on first use; rows 1 to 3 show fixed
                // levelData entries.
                switch (current_layer_index) {
                    case 0:
                        if (GameState.pickTexts == null) {
                            GameState.pickTexts = GameState.decompressResource(60, true);
                        }
                        option_text = GameState.readUtf8String(GameState.pickTexts, GameState.topicPicks[row]);
                        break;

                    case 1:
                        switch (row) {
                            case 0:
                                option_text = GameState.readUtf8String(GameState.levelData, 38);
                                break;

                            case 1:
                                option_text = GameState.readUtf8String(GameState.levelData, 39);
                                break;

                            case 2:
                                option_text = GameState.readUtf8String(GameState.levelData, 40);
                                break;
                            default:
                                break;
                        }
                        break;

                    case 2:
                        option_text = GameState.readUtf8String(GameState.levelData, 6);
                        break;
                    case 3:
                        option_text = GameState.readUtf8String(GameState.levelData, 47);
                        break;
                    default:
                        option_text = "Invalid Depth for Extended Text String Setup";
                        break;
                }

                if (GameState.moveSlot == row &&
                        (GameState.gameState[15] - 1) == GameState.moveGroup &&
                        GameState.gameState[14] == GameState.moveIndex) {

                    if (GameState.animFrame % 10 > 4) {
                        GameState.textFont.setStyle(1);
                    } else {
                        GameState.textFont.setStyle(0);
                    }
                }

                // Generated texts are drawn 3 pixels higher than fixed-list texts.
                GameState.drawClippedText(g, option_text, GameState.textFont,
                        render_text_x, render_text_y - (row + 1) * 19 - 4 + 1,
                        list_width - (render_text_x - list_x), row == selected_row, 6);

                // Pick the reply text for the highlighted option
                if (row == GameState.lastIndex) {
                    switch (current_layer_index) {
                        case 0:
                            // For row 0 the reply depends on the highlighted pick's class. Class 0
                            // picks one of the first 20 entries of resource 58, class 2 one of the
                            // first 20 of resource 57, and any other class reads the animData
                            // entry at the pick's own index.
                            if (GameState.pickClasses[row] == 0) {
                                if (GameState.paletteData == null) {
                                    GameState.paletteData = GameState.decompressResource(58, true);
                                }
                                GameState.levelName = GameState.readUtf8String(GameState.paletteData, (GameState.random.nextInt() & Integer.MAX_VALUE) % 20);
                                break;
                            }

                            if (GameState.pickClasses[row] == 2) {
                                if (GameState.spriteSheetM == null) {
                                    GameState.spriteSheetM = GameState.decompressResource(57, true);
                                }
                                GameState.levelName = GameState.readUtf8String(GameState.spriteSheetM, (GameState.random.nextInt() & Integer.MAX_VALUE) % 20);
                                break;
                            }

                            if (GameState.animData == null) {
                                GameState.animData = GameState.decompressResource(61, true);
                            }
                            byte[] anim_data = GameState.animData;
                            int row_offset = GameState.topicPicks[row];
                            GameState.random.nextInt();
                            GameState.levelName = GameState.readUtf8String(anim_data, row_offset + 0);
                            break;

                        default:
                            break;
                    }
                }

                ++row;
            }

        } else {
            // Outside a generated list on layer 1, showTimer is cleared; drawSoftKeys checks it
            // before scrolling the full name text.
            GameState.showTimer = false;
        }
    }


    /**
     * Draws the place-choice screen: either a vertical list of priced rows (when gameState[51] >
     * 0) or the four-slot ring layout. A confirmed choice is applied first, once its delay has
     * passed.
     */
    public static void drawChoicePanel(Graphics g) {
        // The choice labels come from resource 65, which is decompressed once and kept in
        // scriptData.
        if (GameState.scriptData == null) {
            GameState.scriptData = GameState.decompressResource(65, true);
        }

        // choiceConfirmed arms the apply step. pauseTime adds up frame time, and the choice is
        // applied on the first call after 300 ms, after which both are reset.
        if (GameState.choiceConfirmed != 0 && (GameState.pauseTime += GameState.frameDelta) > 300L) {
            // Each placeChoices row holds a label entry (0), a duration counted in 60,000 ms units
            // (1), a target (2), a price (3) and an icon (4). gameState[9] is the selected row.
            int price_diff = GameState.cash - GameState.placeChoices[GameState.gameState[9]][3];
            // A priced choice the player cannot afford returns to the previous screen and
            // dispatches event 133 instead of being applied. Free choices always go through.
            if (price_diff < 0 && GameState.placeChoices[GameState.gameState[9]][3] != 0) {
                FrameRenderer.setScreen(GameState.gameState[1]);
                CameraController.dispatch(133, -2, 7777, 0, -1);
            } else {
                // The clock copies start from the current time and day, and one day is added only
                // when the sum exceeds 86,400,000 ms. For example, 82,800,000 plus 120 units
                // (7,200,000) gives 90,000,000, which becomes 3,600,000 on the next day.
                int timeAdjust = GameState.placeChoices[GameState.gameState[9]][1] * 60000;
                GameState.clockMillis = GameState.timeOfDay;
                GameState.clockDays = GameState.day;
                if ((GameState.clockMillis += timeAdjust) > 86400000) {
                    GameState.clockMillis -= 86400000;
                    ++GameState.clockDays;
                }

                GameState.pausedFlag = true;

                GameState.cash -= GameState.placeChoices[GameState.gameState[9]][3];

                // Only paid choices set gameState[44] to 12.
                if (GameState.placeChoices[GameState.gameState[9]][3] != 0) {
                    GameState.gameState[44] = 12;
                }

                CameraController.dispatch(206, 1, -1, -1, -1);
                FrameRenderer.setScreen(GameState.gameState[1]);

                // Targets of 1000 or more load schedule target % 1000 (1003 loads schedule 3) and
                // put the player back on screen 0. Smaller targets enter that group.
                if (GameState.placeChoices[GameState.gameState[9]][2] >= 1000) {
                    FrameRenderer.loadSchedule(GameState.placeChoices[GameState.gameState[9]][2] % 1000);
                    FrameRenderer.setScreen(0);
                    Actor.player.setState(2);
                } else {
                    GameState.enterGroup(GameState.placeChoices[GameState.gameState[9]][2]);
                }
            }

            GameState.pauseTime = 0L;
            GameState.choiceConfirmed = 0;
        }

        if (GameState.gameState[51] > 0) {
            int longest_str = 0;

            // The longest label length plus 3 is kept. The padding is added only when a new
            // maximum is found, so later labels must beat the padded value: labels of 5 and 7
            // characters give 8.
            for (int b = 0; b < GameState.gameState[8]; ++b) {
                String label = GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[b][0]);

                if (label.length() > longest_str) {
                    longest_str = label.length() + 3;
                }
            }

            // The width is six pixels per character plus 13, trimmed so that row x 60 plus the
            // width plus 22 stays within 240, which means at most 158.
            int billSize = longest_str * 6 + 13;

            if (billSize + 60 + 22 > 240) {
                billSize -= billSize + 60 + 22 - 240;
            }

            for (int b = 0; b < GameState.gameState[8]; ++b) {
                // The selected row is billSize + 15 wide but capped at 100 pixels, and its label
                // is clipped to rowWidth - 26. Unselected rows use billSize + 15 without the cap.
                int rowWidth = billSize + 15;

                if (rowWidth > 100) {
                    rowWidth = 100;
                }

                if (b == GameState.gameState[9]) {
                    g.setColor(0);
                    g.fillRoundRect(20, 144 + b * 28 + 7, 48, 15, 7, 7);
                    drawIsoView(g, 20, 144 + b * 28 + 4, 40, 21, 4934475, 2182534, 5281000);

                    // Draw cost
                    GameState.textFont.setStyle(1);

                    // A price badge with the coin sprite and the amount is drawn only for priced
                    // choices.
                    if (GameState.placeChoices[b][3] > 0) {
                        drawIsoView(g, 20, 144 + b * 28 + 19, 40, 21, 4934475, 2182534, 5281000);

                        GameState.uiSprite.drawSprite(g, 0, 22, 144 + b * 28 + 26, 0, 0, 0);
                        GameState.textFont.drawText(g, " " + GameState.placeChoices[b][3], 33, 144 + b * 28 + 14 + 14, 6);
                    }

                    drawListRow(g, 60, 144 + b * 28, rowWidth, 28, GameState.colorDark, GameState.colorEdge, GameState.colorFill, GameState.colorEdge, true);

                    GameState.uiSprite.drawSprite(g, 1, 21, 144 + b * 28 + 12, 0, 0, 0);

                    // Round icon badge at the end of the row
                    int badgeIcon = GameState.placeChoices[b][4];
                    // The round badge sits just past the row's right end, one pixel below the
                    // row's middle minus 10.
                    int badgeY = 160 + b * 28 + 1 - 10;
                    int badgeX = rowWidth + 60;

                    g.setColor(0);
                    g.fillRoundRect(badgeX + 2, badgeY + 2, 20, 20, 10, 10);

                    g.setColor(4561099);
                    g.fillRoundRect(badgeX, badgeY, 20, 20, 10, 10);

                    g.setColor(10408182);
                    g.fillRoundRect(badgeX + 1, badgeY + 1, 18, 18, 8, 8);

                    g.setColor(16777215);
                    g.fillRoundRect(badgeX + 2, badgeY + 2, 16, 6, 2, 2);

                    g.setColor(14084602);
                    g.fillRoundRect(badgeX + 2, badgeY + 10, 16, 6, 2, 2);

                    GameState.uiSprite.drawSprite(g, badgeIcon, badgeX + 10, badgeY + 10, 0, 0, 0);

                    // Draw time cost
                    int time_secs = GameState.placeChoices[b][1] % 60;
                    int time_mins = GameState.placeChoices[b][1] / 60;

                    String time;
                    String time_mins_str;

                    if (time_secs < 10) {
                        time = "0" + time_secs;
                    } else {
                        time = "" + time_secs;
                    }

                    if (time_mins < 10) {
                        time_mins_str = "0" + time_mins;
                    } else {
                        time_mins_str = "" + time_mins;
                    }

                    GameState.textFont.setStyle(0);
                    GameState.textFont.drawText(g, time_mins_str + ":" + time, 33, 144 + b * 28 + 14 - 1, 6);

                } else {
                    drawListRow(g, 60, 144 + b * 28, billSize + 15, 28, GameState.colorDark, GameState.colorEdge, GameState.colorFill, GameState.colorEdge, false);
                }

                GameState.textFont.setStyle(0);
                GameState.drawClippedText(g, GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[b][0]), GameState.textFont, 73, 144 + b * 28 + 14,
                        rowWidth - 26, b == GameState.gameState[9], 6);
            }

        } else {
            // Draw background
            GameState.setClipRect(g, 0, 24, 240, 272);
            // Ring layout: the same backdrop and portrait as the talk ring, with up to four choice
            // icons around it.
            g.drawImage(GameState.images[0], 0, 168, Graphics.TOP | Graphics.LEFT);

            GameState.setClipRect(g, 0, 0, 240, 320);

            int gender_type = GameState.gameData[0];

            if (gender_type == 1) {
                GameState.portraitSprite.setStyle(1);
                GameState.portraitSprite.drawSprite(g, 0, 50, 220, 0, 0, 0);
            } else {
                GameState.portraitSprite.setStyle(0);
                GameState.portraitSprite.drawSprite(g, 0, 50, 220, 0, 0, 0);
            }

            // Icons
            int icon_x = 0;
            int icon_y = 0;
            int info_x = -1;
            int info_y = -1;

            int place_count = GameState.gameState[8];

            // At most four choices fit, one per slot: top, right, bottom and left.
            if (GameState.gameState[8] > 4) place_count = 4;

            for (int b = 0; b < place_count; ++b) {
                switch (b) {
                    case 0: icon_x = 50; icon_y = 187; break;
                    case 1: icon_x = 84; icon_y = 222; break;
                    case 2: icon_x = 50; icon_y = 255; break;
                    case 3: icon_x = 16; icon_y = 221; break;
                    default: break;
                }

                GameState.uiSprite.drawSprite(g, GameState.placeChoices[b][4], icon_x, icon_y, 0, 0, 0);
            }

            GameState.textFont.setStyle(1);

            // The selected choice's box is framed with palette 2 when no event is pending and
            // palette 1 otherwise, with its label drawn inside.
            switch (GameState.gameState[9]) {
                case 0:
                    icon_x = 50;
                    icon_y = 187;

                    if (GameState.pendingEvent == 0) {
                        drawFramedRect(g, 60, 172, 170, 22, 2);
                    } else {
                        drawFramedRect(g, 60, 172, 170, 22, 1);
                    }

                    g.setColor(1870806);
                    GameState.drawClippedText(g, "" + GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[0][0]),
                            GameState.textFont, 67, 185, 155, true, 6);

                    info_x = 70;
                    info_y = 171;
                    break;

                case 1:
                    icon_x = 84;
                    icon_y = 222;

                    if (GameState.pendingEvent == 0) {
                        drawFramedRect(g, 95, 209, 170, 22, 2);
                    } else {
                        drawFramedRect(g, 95, 209, 170, 22, 1);
                    }

                    GameState.drawClippedText(g, "" + GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[1][0]),
                            GameState.textFont, 108, 222, 157, true, 6);

                    info_x = 105;
                    info_y = 209;
                    break;

                case 2:
                    icon_x = 50;
                    icon_y = 255;

                    if (GameState.pendingEvent == 0) {
                        drawFramedRect(g, 60, 246, 170, 22, 2);
                    } else {
                        drawFramedRect(g, 60, 246, 170, 22, 1);
                    }

                    GameState.drawClippedText(g, "" + GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[2][0]),
                            GameState.textFont, 67, 259, 155, true, 6);

                    info_x = 70;
                    info_y = 247;
                    break;

                case 3:
                    icon_x = 16;
                    icon_y = 221;

                    if (GameState.pendingEvent == 0) {
                        drawFramedRect(g, 27, 209, 170, 22, 2);
                    } else {
                        drawFramedRect(g, 27, 209, 170, 22, 1);
                    }

                    GameState.textFont.drawText(g, "" + GameState.readUtf8String(GameState.scriptData, GameState.placeChoices[3][0]), 50, 222, 6);

                    info_x = 45;
                    info_y = 209;
                    break;
                default:
                    break;
            }

            GameState.textFont.setStyle(0);
            // An info strip one row above the selected box shows the duration. A priced choice
            // adds a second 84-pixel box to its right for the cost.
            drawFramedRect(g, info_x, info_y - 19, 168, 19, 0);

            GameState.uiSprite.drawSprite(g, 1, info_x + 10, info_y - 19 + 8 + 2, 0, 0, 0);

            int time_secs = GameState.placeChoices[GameState.gameState[9]][1] % 60;
            int time_mins = GameState.placeChoices[GameState.gameState[9]][1] / 60;

            String time;
            String time_mins_str;

            if (time_secs < 10) {
                time = "0" + time_secs;
            } else {
                time = "" + time_secs;
            }

            if (time_mins < 10) {
                time_mins_str = "0" + time_mins;
            } else {
                time_mins_str = "" + time_mins;
            }

            GameState.textFont.drawText(g, time_mins_str + ":" + time, info_x + 20, info_y - 19 + 8 + 2, 6);

            GameState.uiSprite.drawSprite(g, GameState.placeChoices[GameState.gameState[9]][4], icon_x, icon_y, 0, 0, 0);

            // Cost
            if (GameState.placeChoices[GameState.gameState[9]][3] > 0) {
                drawFramedRect(g, info_x + 84, info_y - 19, 84, 19, 0);

                GameState.uiSprite.drawSprite(g, 0, info_x + 30 + 84, info_y - 19 + 8 + 2, 0, 0, 0);
                GameState.textFont.drawText(g, "" + GameState.placeChoices[GameState.gameState[9]][3], info_x + 10 + 84, info_y - 19 + 8, 6);
            }
        }
    }

    public static void drawBackdrop(Graphics g, boolean withBottomBox) {
        // Paints the frame and the white title box at the top. With withBottomBox the matching
        // rounded box is added at the bottom; without it the play area from 24 to 296 is filled
        // with colorEdge instead.
        GameState.drawFrame(g, 0, 0, 240, 320);

        g.setColor(16777215);
        g.fillRect(54, 2, 129, 18); // top bar BG
        if (withBottomBox) {
            g.fillRoundRect(54, 300, 129, 18, 9, 9);
        }

        g.setColor(0);
        g.drawRect(54, 2, 129, 18);
        if (withBottomBox) {
            g.drawRoundRect(54, 300, 129, 18, 9, 9);
        } else {
            g.setColor(GameState.colorEdge);
            g.fillRect(0, 24, 240, 272);
        }
        g.setColor(16777215);
        g.drawLine(0, 296, 240, 296);
    }

    public static void drawStatusBar(Graphics g) {
        // A change in the playing track's name sets flags[3], so the track box at the end is
        // repainted on this call.
        if (GameState.songName == null || !GameState.songName.equals(FrameRenderer.isAudioPlaying())) {
            GameState.songName = FrameRenderer.isAudioPlaying();
            GameState.flags[3] = true;
        }

        // Let the shown cash count toward the real value
        if (!GameState.isSpecialType(GameState.gameState[0])) {
            // While more than 11 away, the shown cash moves 11 per call, then 1 per call for the
            // rest. For example, going from 0 to 25 shows 11, 22, 23, 24 and 25. Each change sets
            // hudDirty so the bar repaints with the new figure.
            byte cash_step = 11;

            if (GameState.cashCopy < GameState.cash) {
                if (Math.abs(GameState.cash - GameState.cashCopy) > cash_step) {
                    GameState.cashCopy += cash_step;
                } else {
                    ++GameState.cashCopy;
                }
                GameState.hudDirty = true;

            } else if (GameState.cashCopy > GameState.cash) {
                if (Math.abs(GameState.cash - GameState.cashCopy) > cash_step) {
                    GameState.cashCopy -= cash_step;
                } else {
                    --GameState.cashCopy;
                }
                GameState.hudDirty = true;
            }
        }

        if (GameState.hudDirty) {
            drawBackdrop(g, true);
            GameState.textFont.setStyle(0);
            GameState.uiSprite.drawSprite(g, 0, 40, 13, 0, 0, 0);
            GameState.textFont.drawText(g, "_" + GameState.cashCopy + "_", -2, 12, 6);
            GameState.textFont.setStyle(1);

            if (GameState.hudMode == 0) {
                int display_level = GameState.currentLevel;

                // On level 7 a non-zero byte 2211 shows the next levelTable name instead.
                if (GameState.currentLevel == 7 && GameState.gameData[2211] > 0) {
                    display_level++;
                }
                GameState.textFont.drawText(g, "_" + GameState.readUtf8String(GameState.labelData, GameState.levelTable[display_level]) + "_", 120, 10, 3);
            }

            // A full bar repaint covers the track box, so flags[3] is set to draw it again on top.
            GameState.flags[3] = true;
        }

        // The back button is drawn between the bar repaint and the track box, whether or not the
        // HUD was dirty.
        drawBackButton(g);

        if (GameState.flags[3]) {
            GameState.setClipRect(g, 0, 0, 240, 320);
            g.setColor(0);
            g.fillRoundRect(184, 2, 56, 20, 10, 10);
            g.setColor(GameState.colorPrimary);
            g.fillRoundRect(186, 4, 52, 16, 8, 8);
            g.setColor(16777215);
            g.fillRoundRect(187, 5, 50, 4, 3, 3);
            g.setColor(GameState.colorText);
            g.fillRoundRect(187, 12, 50, 7, 3, 3);
            GameState.textFont.setStyle(1);
            GameState.textFont.drawText(g, "_" + FrameRenderer.isAudioPlaying() + "_", 213, 12, 3);
            GameState.flags[3] = false;
        }
    }

    /**
     * Draws a list row: drop shadow, body, inner panel and border, then either a three-band
     * highlight when selected or a plain bar with a lower band. Horizontal positions are absolute
     * (61 to 76), matching the row x of 60 used by drawChoicePanel. The clip keeps the offset
     * bands inside the highlight and is reset to the full screen afterwards.
     */
    private static void drawListRow(Graphics g, int x, int y, int width, int height, int fill, int border, int inner, int lower, boolean selected) {
        g.setColor(0);
        g.fillRoundRect(64, (y + 4), width - 2, 26, 10, 10);
        g.setColor(fill);
        g.fillRoundRect(61, (y + 1), width - 2, 26, 10, 10);
        g.setColor(inner);
        g.fillRoundRect(63, (y + 3), width - 6, 22, 8, 8);
        g.setColor(border);
        g.drawRoundRect(63, (y + 3), width - 6, 22, 8, 8);

        if (selected) {
            g.setColor(5008116);
            g.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
            g.setColor(border);
            g.drawRoundRect(66, y + 6, width - 11, 17, 4, 4);
            GameState.setClipRect(g, 66, y + 6, (width - 12), 16);
            g.setColor(6060788);
            g.fillRoundRect(71, (y + 6 + 5), width - 11, 17, 4, 4);
            g.setColor(9742068);
            g.fillRoundRect(76, (y + 6 + 10), width - 11, 17, 4, 4);
            GameState.setClipRect(g, 0, 0, 240, 320);
        } else {
            // The unselected bar is filled in the last colour set, which is border.
            g.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
            GameState.setClipRect(g, 66, y + 6, (width - 13), 15);
            g.setColor(lower);
            g.fillRoundRect(76, y + 9, width - 12, 16, 4, 4);
            GameState.setClipRect(g, 0, 0, 240, 320);
        }

    }

    // Draws a framed option box; palette picks its colours
    private static void drawFramedRect(Graphics g, int x, int y, int w, int h, int palette) {
        // These defaults apply to any palette other than 0, 1 or 2.
        int fillColor = GameState.colorDark;
        int lowerColor = GameState.accentColor;
        int lineColor = GameState.colorText;
        int edgeColor = GameState.colorFill;

        switch (palette) {
            case 0:
                fillColor = GameState.colorMid;
                lowerColor = GameState.colorTrim;
                lineColor = GameState.colorGlow;
                edgeColor = GameState.colorDeep;
                break;

            case 1:
                fillColor = GameState.colorSilver;
                lowerColor = GameState.colorGold;
                lineColor = GameState.colorWhite;
                edgeColor = GameState.colorBronze;
                break;

            case 2:
                fillColor = GameState.colorShadow;
                lowerColor = GameState.colorBorder;
                lineColor = GameState.colorAccent;
                edgeColor = GameState.colorHighlight;
                break;
            default:
                break;
        }

        // A marked box pulses between its colors
        if (GameState.flags[8]) {
            // pulse runs 0,1,2,3,4,5,4,3,2,1 over ten frames, so the blend goes up to a full 5/5
            // and back. At pulse 5 the body is drawn entirely in lineColor.
            int pulse = GameState.animFrame % 10;
            if (pulse > 4) { pulse = 10 - pulse; }
            g.setColor(blendColor(fillColor, lineColor, pulse, 5));
        } else {
            g.setColor(fillColor);
        }

        g.fillRect(x, y, w, h);
        if (GameState.flags[8]) {
            int pulse = GameState.animFrame % 10;
            if (pulse > 4) { pulse = 10 - pulse; }
            g.setColor(blendColor(lowerColor, fillColor, pulse, 5));
        } else {
            g.setColor(lowerColor);
        }

        // The lower half, from x + 2, takes the second colour so the box looks split in two tones.
        g.fillRect(x + 2, y + (h >> 1), w - 2, h >> 1);
        g.setColor(lineColor);
        g.drawLine(x + 2, y + 1, x + w - 2, y + 1);

        g.setColor(GameState.colorHighlight);
        g.drawRect(x, y, w, h);

        // Bottom edge or drop shadow
        if (palette < 2) {
            g.setColor(edgeColor);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);

        } else {
            g.setColor(GameState.hudColor);
            g.fillRect(x + 4, y + h + 1, w - 2, 2);
        }

        g.setColor(GameState.hudColor);
        g.fillRect(x + w + 1, y, 2, h + 2);
    }

    /**
     * Draws the look menu: the title, two panels, two rows for look entries 2 and 3 with their
     * colour boxes, the player preview and the soft keys from drawHud.
     */
    public static void drawMenuScreen(Graphics g) {
        GameState.lookChoices = new int[5];

        // lookChoices is rebuilt on every call from save bytes 5 and 7; slots 0, 1 and 4 stay 0.
        GameState.lookChoices[2] = GameState.gameData[5];
        GameState.lookChoices[3] = GameState.gameData[7];

        GameState.isDemo = true;

        if (GameState.hudDirty) {
            Graphics titleGraphics = g;
            drawBackdrop(g, false);
            GameState.textFont.setStyle(1);
            GameState.textFont.drawText(titleGraphics, GameState.readUtf8String(GameState.labelData, 20), 118, 7, 1);
        }

        // In practice the two panels are repainted only when hudDirty is set.
        if ((GameState.lastKey == 0 || GameState.hudDirty) && GameState.hudDirty) {
            GameState.drawButton(g, 4, 103, 232, 34, 9);
            GameState.drawButton(g, 4, 139, 232, 102, 9);
        }

        FrameRenderer.drawSelectionBar(true);

        Graphics rowGraphics = g;
        GameState.textFont.setStyle(1);

        // pulseOffsets is read in a cycle of 8 frames, so the two pointers of the highlighted row
        // sway in and out.
        int pulse = GameState.pulseOffsets[GameState.animFrame % 8];
        String[] rowLabels = new String[] {GameState.readUtf8String(GameState.stringTable, 162),
                GameState.readUtf8String(GameState.stringTable, 131)};

        for (int i = 0; i < 2; ++i) {
            rowGraphics.setColor(4486908);
            // lastKey 1 or 2 highlights row 0 or 1, and 0 highlights none.
            if (GameState.lastKey > 0 && GameState.lastKey - 1 == i) {
                rowGraphics.fillRect(7, 170 + i * 24, 224, 22);
                drawTiledBackground(rowGraphics, 174 - pulse, 170 + i * 24 + 11, 9, 3, 4, 15766544);
                drawTiledBackground(rowGraphics, pulse + 216, 170 + i * 24 + 11, 9, 1, 4, 15766544);
            }

            // The colour box uses the low 24 bits of iconTable[look][1], its RGB part without the
            // alpha byte.
            drawBox(rowGraphics, 182, 174 + i * 24, 27, 14, GameState.iconTable[GameState.lookChoices[i + 2]][1] & 16777215);
            GameState.textFont.drawText(rowGraphics, rowLabels[i], 14, 170 + i * 24 + 11, 6);
        }

        Graphics playerGraphics = g;
        GameState.drawMenu();
        Actor.player.drawPart(playerGraphics, GameState.turn, GameState.gameData[0], 125, 210);
        // drawHud runs last, so the soft keys are drawn over the player preview.
        drawHud(g);
    }

    /**
     * Byte 0 picks the sprite ranges: 36, 42, 48, 54 or 60, 65, 70, 75. The two upper parts read a
     * pair of offsets at index look[4]*2.
     */
    public static void applyPlayerState(int mode, byte[] look) {
        byte gender = look[0];

        // look[0] selects the sprite base set, and the other look bytes add offsets. For example,
        // look[0] 0 with look[2] 3 loads body sprite 39.
        int body_index = (gender == 0 ? 36 : 60) + look[2];
        // The two upper sprites add the pair of offsets found at look[4]*2 and look[4]*2+1 in
        // tileOffsetsA (look[0] 0) or tileOffsetsB (any other value).
        int upper_index = (gender == 0 ? 42 : 65) + (gender == 0 ? GameState.tileOffsetsA[look[4] << 1] : GameState.tileOffsetsB[look[4] << 1]);
        int upper_index2 = (gender == 0 ? 48 : 70) + (gender == 0 ? GameState.tileOffsetsA[(look[4] << 1) + 1] : GameState.tileOffsetsB[(look[4] << 1) + 1]);
        int lower_index = (gender == 0 ? 54 : 75) + look[6];

        Actor.player.applyFlagRecord(look, 0);

        // Mode 0 applies the body, upper and lower parts; mode 1 applies only the upper part and
        // mode 2 only the lower part. order[0..3] record the loaded sprite indices, so
        // releaseUnusedImages keeps those sprites.
        switch (mode) {
            case 0:
                Actor.loadSprite(body_index);
                Actor.player.params[2] = GameState.gameData[2];
                Actor.player.params[3] = GameState.gameData[3];
                GameState.order[0] = body_index;

                Actor.loadSprite(upper_index);
                Actor.loadSprite(upper_index2);

                Actor.player.params[4] = GameState.gameData[4] = look[4];
                Actor.player.params[5] = GameState.gameData[5] = look[5];
                GameState.order[1] = upper_index;
                GameState.order[2] = upper_index2;
                // falls through to also apply the lower part
            case 2:
                Actor.loadSprite(lower_index);
                Actor.player.params[6] = GameState.gameData[6] = look[6];
                Actor.player.params[7] = GameState.gameData[7] = look[7];
                GameState.order[3] = lower_index;
                break;
            case 1:
                Actor.loadSprite(upper_index);
                Actor.loadSprite(upper_index2);
                Actor.player.params[4] = GameState.gameData[4] = look[4];
                Actor.player.params[5] = GameState.gameData[5] = look[5];
                GameState.order[1] = upper_index;
                GameState.order[2] = upper_index2;
                break;
            default:
                break;
        }

        // The stream is closed only after every sprite of the chosen mode has been loaded.
        GameState.closeStream();
    }


    public static void releaseUnusedImages() {
        // Frees sprite slots 30 to 109 that are neither visible nor listed in order[0..4], then
        // asks the VM to collect garbage.
        byte beg = 30;
        byte end = 110;

        for (int i = beg; i < end; i++) {
            if (!GameState.slotVisible[i] &&
                    GameState.order[0] != i &&
                    GameState.order[1] != i &&
                    GameState.order[2] != i &&
                    GameState.order[3] != i &&
                    GameState.order[4] != i &&
                    Actor.sprites[i] != null
            ) {
                Actor.sprites[i] = null;
            }
        }
        System.gc();

    }

    public static void resetScreenState() {

        // Clears the per-screen sprites and masks. Unless dirty is set, the full look is applied
        // from inputBuffer first, so releaseUnusedImages sees the new order entries and keeps
        // those sprites.
        Actor.questDone = false;
        GameState.leftSprite = null;
        GameState.atlas = null;
        GameState.centerSprite = null;
        GameState.isDemo = false;

        if (!GameState.dirty) {
            applyPlayerState(0, GameState.inputBuffer);
        }

        releaseUnusedImages();

        GameState.maskA = null;
        GameState.maskB = null;
        GameState.lastKey = 0;
        GameState.pendingCount = 0;
    }

    // Sets a bit in the three flag words; the mode shifts the bit index
    public static void setFlagBit(int mode, int bit, boolean state) {
        // Modes 4, 6 and 8 shift the bit by 15, 30 and 45, and any other mode uses no shift.
        byte offset = 0;

        switch (mode) {
            case 4:
                offset = (byte) (offset + 15);
                break;
            case 6:
                offset = (byte) (offset + 30);
                break;
            case 8:
                offset = (byte) (offset + 45);
                break;
            default:
                break;
        }

        // The shifted index picks the word: below 32 is flagsLow, 32 to 63 flagsMid, and 64 and up
        // flagsHigh. For example, mode 8 bit 20 gives 65, which is bit 1 of flagsHigh.
        int amount = bit + offset;
        if (amount < 32) {
            GameState.flagsLow = GameState.flagsLow | 1 << amount;
        } else if (amount < 64) {
            GameState.flagsMid = GameState.flagsMid | 1 << amount - 32;
        } else {
            GameState.flagsHigh = GameState.flagsHigh | 1 << amount - 64;
        }
    }

    public static void updateActionFlag(boolean state) {
        // This only acts while gameState[41] is between 38 and 45. Targets 8 and 11 clear
        // flags[10] and the others set it. With state set, gameState[42] becomes 42 or 47 to
        // match, the same choice openEventView makes.
        if (GameState.gameState[41] >= 38 && GameState.gameState[41] <= 45) {
            if (GameState.unlockTarget != 8 && GameState.unlockTarget != 11) {
                GameState.flags[10] = true;

                if (state) {
                    GameState.gameState[42] = 42;
                }

            } else {
                GameState.flags[10] = false;
                if (state) {
                    GameState.gameState[42] = 47;
                }
            }
        }
    }

    /**
     Raises the first entry whose value passed a threshold;
     flags a conflict when more than one did.
     */
    public static void chooseUpgradeTarget() {
        // Each of the 8 entries compares its value at byte 38+b with the thresholds from the top
        // down, and only the first threshold in the chain decides. For example, a value of 80 at
        // level 1 raises the entry to level 3. The first entry that qualifies is raised and
        // becomes unlockTarget b + 4, so targets run 4 to 11. Later qualifying entries only set
        // unlockConflict.
        GameState.unlockTarget = -1;

        for (byte b = 0; b < 8; ++b) {
            byte abilityLevel = GameState.gameData[b + 101];
            byte requiredValue = GameState.gameData[b + 34 + 4];

            if (requiredValue >= 254 && abilityLevel < 5) {
                if (GameState.unlockTarget != -1) {
                    GameState.unlockConflict = 1;
                } else {
                    GameState.gameData[b + 101] = 5;
                    GameState.unlockTarget = b + 4;
                }
            } else if (requiredValue >= 100 && abilityLevel < 4) {
                if (GameState.unlockTarget != -1) {
                    GameState.unlockConflict = 1;
                } else {
                    GameState.gameData[b + 101] = 4;
                    GameState.unlockTarget = b + 4;
                }
            } else if (requiredValue >= 75 && abilityLevel < 3) {
                if (GameState.unlockTarget != -1) {
                    GameState.unlockConflict = 1;
                } else {
                    GameState.gameData[b + 101] = 3;
                    GameState.unlockTarget = b + 4;
                }
            } else if (requiredValue >= 50 && abilityLevel < 2) {
                if (GameState.unlockTarget != -1) {
                    GameState.unlockConflict = 1;
                } else {
                    GameState.gameData[b + 101] = 2;
                    GameState.unlockTarget = b + 4;
                }
            } else if (requiredValue >= 25 && abilityLevel < 1) {
                if (GameState.unlockTarget != -1) {
                    GameState.unlockConflict = 1;
                } else {
                    GameState.gameData[b + 101] = 1;
                    GameState.unlockTarget = b + 4;
                }
            }
        }
    }

    public static void updateProgress(Graphics g) {
        // After drawing the meters, this steps the slots. When every active slot (type above -2)
        // is type 1, the next one is activated. When every active slot is type 4, they all advance
        // to 5. When every slot has reached state 240 and none is type 0, the results are set up
        // and the previous screen returns.
        GameState.drawStatMeters(g, false);
        boolean allReady = true;

        int slot;
        for (slot = 0; slot < GameState.tileSize; ++slot) {
            if (GameState.actorTypes[slot] > -2 && GameState.actorTypes[slot] != 1) {
                allReady = false;
            }
        }

        if (allReady) {
            advanceSelection();
        }

        allReady = true;
        boolean allSettled = true;

        for (slot = 0; slot < GameState.tileSize; ++slot) {
            if (GameState.actorTypes[slot] > -2 && GameState.actorTypes[slot] != 4) {
                allReady = false;
            }

            // Unlike the type checks, this test covers inactive slots too.
            if (GameState.actorStates[slot] < 240 || GameState.actorTypes[slot] == 0) {
                allSettled = false;
            }
        }

        if (allReady) {
            for (slot = 0; slot < GameState.tileSize; ++slot) {
                if (GameState.actorTypes[slot] == 4) {
                    GameState.actorTypes[slot] = 5;
                }
            }
        }

        if (allSettled) {
            GameState.resultStep = 0;

            for (slot = 0; slot < GameState.tileSize; ++slot) {
                GameState.actorIds[slot] = 0;
            }

            GameState.resultIndex = -1;
            GameState.resultMode = 1;
            GameState.resultPhase = 1;
            GameState.resultShown = true;
            FrameRenderer.setScreen(GameState.gameState[1]);
        }
    }

    public static void advanceSelection() {
        // Marks the first type-1 slot after activeSlot as type 2 and makes it active. With
        // activeSlot at -1 the search starts at slot 0, and nothing changes when no slot is found.
        if (GameState.activeSlot + 1 < GameState.tileSize) {
            for (int slot = GameState.activeSlot + 1; slot < GameState.tileSize; ++slot) {
                if (GameState.actorTypes[slot] == 1) {
                    GameState.actorTypes[slot] = 2;
                    GameState.activeSlot = slot;
                    return;
                }
            }

        }
    }

    public static void resetTrackStates() {
        // Prepares every slot for a new run, with states restarting at 240 and timers at 0.
        GameState.needsReset = false;
        GameState.trackActive = false;
        GameState.activeSlot = -1;
        GameState.comboCount = 0;
        GameState.awaitingInput = true;

        for (int slot = 0; slot < GameState.tileSize; ++slot) {
            // A slot whose save byte 34+slot differs from gameState[18+slot] becomes type 0, with
            // level -1 when the state value is higher and +1 when it is lower. For example, state
            // 52 against save 50 gives -1.
            if (GameState.gameData[slot + 34] != GameState.gameState[slot + 18]) {
                GameState.actorTypes[slot] = 0;
                if (GameState.gameState[slot + 18] > GameState.gameData[slot + 34]) {
                    GameState.actorLevels[slot] = -1;
                } else if (GameState.gameState[slot + 18] < GameState.gameData[slot + 34]) {
                    GameState.actorLevels[slot] = 1;
                }
            } else if (GameState.actorIds[slot] == 1) {
                GameState.actorTypes[slot] = 0;
                GameState.actorLevels[slot] = 1;
            } else if (GameState.actorIds[slot] == 2) {
                GameState.actorTypes[slot] = 0;
                GameState.actorLevels[slot] = -1;
            } else {
                GameState.actorTypes[slot] = -2;
                GameState.actorLevels[slot] = 0;
            }

            GameState.actorStates[slot] = 240;
            GameState.slotTimers[slot] = 0L;
        }

    }

    // Tracks a key sequence; completing it sets the lock flags
    public static void handleKeyCombo() {
        // The keys 128, 2, 512 and 8 in that order reach stage 4 and set locked. A wrong key in
        // the sequence resets the stage, and 128 always restarts it at 1. Bits are tested in this
        // priority, so a frame with several keys uses only the first match.
        if ((GameState.keysPressed & 128) > 0) {
            GameState.comboStage = 1;
        } else if ((GameState.keysPressed & 2) > 0) {
            if (GameState.comboStage == 1) {
                GameState.comboStage = 2;
            } else {
                GameState.comboStage = 0;
            }
        } else if ((GameState.keysPressed & 512) > 0) {
            if (GameState.comboStage == 2) {
                GameState.comboStage = 3;
            } else {
                GameState.comboStage = 0;
            }
        } else if ((GameState.keysPressed & 8) > 0) {
            if (GameState.comboStage == 3) {
                GameState.comboStage = 4;
                GameState.locked = true;
            } else {
                GameState.comboStage = 0;
            }
        } else if ((GameState.keysPressed & 2048) > 0) {
            // Once locked, key 2048 sets unlocked, which turns off the topic shuffle in
            // drawTalkRing.
            if (GameState.locked) {
                GameState.unlocked = true;
            }
        } else if ((GameState.keysPressed & 1024) > 0) {
            // Key 1024 writes four fixed values into save bytes 2200 to 2203.
            GameState.gameData[2200] = 15;
            GameState.gameData[2201] = 38;
            GameState.gameData[2202] = 24;
            GameState.gameData[2203] = 50;
        }

    }

    // Maps a key index to its flag category
    public static int keyToFlag(int keyShort) {
        // Keys 0 and 5 map to 0, keys 1 and 2 to 4, keys 3 and 6 to 2, key 4 to 3 and key 7 to 1.
        // Any other key gives -1.
        int ret = -1;

        switch (keyShort) {
            case 0:
            case 5:
                ret = 0;
                break;
            case 1:
            case 2:
                ret = 4;
                break;
            case 3:
            case 6:
                ret = 2;
                break;
            case 4:
                ret = 3;
                break;
            case 7:
                ret = 1;
                break;
            default:
                break;
        }

        return ret;
    }

    // Moves the grid cursor to the next enabled entry in the given direction
    public static void moveGridCursor(int step) {
        if (GameState.counters[2] < 0) {
            GameState.counters[2] = 0;
        }

        // The row/column cursor (counters[2], counters[5]) is turned into an entry via
        // sizeTable[row + column*3]; for example, row 1 column 1 reads sizeTable[4]. Entries
        // outside 0 to 4 wrap around.
        GameState.counters[7] = GameState.sizeTable[GameState.counters[2] + GameState.counters[5] * 3];
        if (GameState.counters[7] < 0) {
            GameState.counters[7] = 4;
        } else if (GameState.counters[7] > 4) {
            GameState.counters[7] = 0;
        }

        int tries = 0;
        // The cursor then steps by step until indexTable marks the entry as enabled (1). The cap
        // of 6 tries ends the loop when no entry is enabled, leaving the cursor where the last
        // step put it.
        while (GameState.indexTable[GameState.counters[7]] != 1 && tries < 6) {
            ++tries;
            GameState.counters[7] += step;
            if (GameState.counters[7] < 0) {
                GameState.counters[7] = 4;
            } else if (GameState.counters[7] > 4) {
                GameState.counters[7] = 0;
            }
        }

        // The entry's row and column are written back from directions, so the cursor always ends
        // on a table position.
        GameState.counters[5] = GameState.directions[GameState.counters[7]][0];
        GameState.counters[2] = GameState.directions[GameState.counters[7]][1];
    }

    public static void drawSoftKeys(Graphics g) {
        // Draws the bottom chat box for the targeted object. Items and places get a name label.
        // NPCs get a timed sequence: the name, the gauge at about 2 s, then from 4 s a scrolling
        // full text. The marker position goes to gameState[39..40] and flags[6..7].
        GameState.hasPulse = false;
        // The box background is repainted when the target has changed while in game, or when the
        // HUD is dirty. startTime restarts so the NPC label sequence begins again.
        if (GameState.inGame && Actor.targetId != GameState.lastTarget || GameState.hudDirty) {
            GameState.setClipRect(g, 0, 0, 240, 320);
            g.setColor(GameState.colorDark);
            g.fillRect(53, 296, 131, 24); // chatbox bg
            g.setColor(GameState.accentColor);
            g.fillRect(53, 297, 131, 3); // chatbox bg top border 1
            g.setColor(GameState.colorFill);
            g.fillRect(53, 297, 131, 1); // chatbox bg top border 2
            g.setColor(16777215);
            g.drawLine(53, 296, 185, 296); // chatbox divider
            GameState.startTime = 0L;
        }

        GameState.setClipRect(g, 0, GameState.margin, 240, 320 - GameState.margin);
        GameState.textFont.setStyle(1);
        // State 11 shows the box even without a target or while frozenFlag is set.
        if (Actor.targetId >= 0 && !GameState.frozenFlag || GameState.gameState[0] == 11) {
            if (Actor.targetId != GameState.lastTarget || GameState.hudDirty) {
                g.setColor(16777215);
                g.fillRoundRect(54, 300, 129, 18, 9, 9); // Text box inside chat line window
                g.setColor(0);
                g.drawRoundRect(54, 300, 129, 18, 9, 9);
            }

            Actor target = null;
            int target_index;
            if ((target_index = GameState.findEntityById(Actor.targetId)) > -1) {
                target = GameState.objects[target_index];
            }

            if (GameState.boxDirty || GameState.gameState[0] == 11) {
                g.setColor(16777215);
                g.fillRoundRect(54, 300, 129, 18, 9, 9);
                g.setColor(0);
                g.drawRoundRect(54, 300, 129, 18, 9, 9);
                GameState.boxDirty = false;
                GameState.scrollDirty = false;
                drawBackButton(g);
                drawHud(g);
            }

            if (target != null) {

                // Resource 55 holds the object labels and is decompressed on first use.
                if (GameState.resourceLabels == null) {
                    GameState.resourceLabels = GameState.decompressResource(55, true);
                }

                // Kinds 1 and 2 show label params[0], kind 5 shows params[10] and kind 8 shows
                // params[9]; other kinds that are not NPCs show nothing. Tile coordinates are the
                // pixel position plus the scroll offset, shifted right by 4: 100 + 28 gives tile
                // 8.
                if (target.kind != 4 && GameState.gameState[0] != 11) {
                    if (target.kind != 2 && target.kind != 1) {
                        if (target.kind == 5 || target.kind == 8) {
                            int tile_x = target.posX + GameState.offsetX >> 4;
                            int tile_y = target.posY + GameState.offsetY >> 4;
                            GameState.gameState[39] = tile_x + target.drawOffsetX;
                            GameState.gameState[40] = tile_y + target.drawOffsetY;
                            GameState.flags[6] = true;
                            GameState.flags[7] = false;
                            int label_index;
                            if (target.kind == 5) {
                                label_index = target.params[10];
                            } else {
                                label_index = target.params[9];
                            }

                            String label = GameState.readUtf8String(GameState.resourceLabels, label_index);
                            GameState.textFont.drawText(g, label, 120, 306, 1);
                            GameState.startTime = 0L;
                            GameState.endTime = 0L;
                            GameState.scrollOffset = 0;
                            GameState.boxDirty = false;
                            GameState.textPersonId = -1;
                        }
                    } else {
                        int tile_x = target.posX + GameState.offsetX >> 4;
                        int tile_y = target.posY + GameState.offsetY >> 4;
                        int label_index = target.params[0];
                        String label = GameState.readUtf8String(GameState.resourceLabels, label_index);
                        GameState.textFont.drawText(g, label, 120, 306, 1);
                        GameState.gameState[39] = tile_x + target.drawOffsetX;
                        GameState.gameState[40] = tile_y + target.drawOffsetY;
                        GameState.flags[6] = true;
                        GameState.flags[7] = false;
                        GameState.startTime = 0L;
                        GameState.endTime = 0L;
                        GameState.scrollOffset = 0;
                        GameState.boxDirty = false;
                        GameState.textPersonId = -1;
                    }
                } else {
                    int tile_x = target.posX + GameState.offsetX >> 4;
                    int tile_y = target.posY + GameState.offsetY >> 4;
                    // The name index is stored as a signed byte at the start of the character's
                    // codeTable row. Adding 256 maps negative values to 128 to 255.
                    int name_index = GameState.codeTable[target.params[12] * 201];
                    if (name_index < 0) {
                        name_index += 256;
                    }

                    String name = GameState.readUtf8String(GameState.dialogLabels, name_index);
                    // Move the shown gauge value toward the stored one
                    if (GameState.gameState[30] > GameState.gameData[150 + target.params[12] * 19]) {
                        // The shown gauge falls by one every second frame. It rises by one every
                        // second frame only outside states 2 and 11, and while rising, a 9-frame
                        // pulse from one of two sprite sets (chosen by bit 0 of record byte 15)
                        // plays 64 pixels above the NPC.
                        if (Actor.playerMode != 5 && GameState.animFrame % 2 == 0) {
                            --GameState.gameState[30];
                            GameState.pulseCount = 0;
                        }
                    } else if (GameState.gameState[30] < GameState.gameData[150 + target.params[12] * 19]) {
                        if (Actor.playerMode != 5 && GameState.gameState[0] != 2 && GameState.gameState[0] != 11) {
                            if (GameState.animFrame % 2 == 0) {
                                ++GameState.gameState[30];
                                ++GameState.pulseCount;
                            }

                            if ((GameState.gameData[150 + target.params[12] * 19 + 15] & 1) == 1) {
                                GameState.uiSprite.drawSprite(g, 312 + GameState.pulseCount % 9, tile_x, tile_y - 64, 0, 0, 0);
                            } else {
                                GameState.uiSprite.drawSprite(g, 297 + GameState.pulseCount % 9, tile_x, tile_y - 64, 0, 0, 0);
                            }

                            GameState.hasPulse = true;
                        }
                    } else {
                        GameState.pulseCount = 0;
                    }

                    // startTime adds up frame time. On the first frame the name is drawn, crossing
                    // 2000 ms shows the gauge once, and after 4000 ms the scroll text takes over.
                    // Each window is one frameDelta wide, so each step fires on a single call.
                    GameState.startTime += GameState.frameDelta;
                    GameState.textFont.setStyle(1);
                    if (GameState.startTime == GameState.frameDelta && name.length() != 0) {
                        GameState.boxDirty = true;
                        GameState.scrollDirty = false;
                        GameState.gaugePending = true;
                        GameState.showGauge = false;
                    } else {
                        GameState.boxDirty = false;
                        if (GameState.startTime >= 2000L && GameState.startTime < 2000L + GameState.frameDelta) {
                            GameState.endTime = 0L;
                        }

                        if (GameState.startTime >= 2000L + GameState.frameDelta && GameState.startTime < 4000L + GameState.frameDelta && GameState.gaugePending) {
                            GameState.showGauge = true;
                            GameState.boxDirty = true;
                            GameState.gaugePending = false;
                        }

                        // After four seconds the full text scrolls through the box
                        if (GameState.startTime >= 4000L + GameState.frameDelta && !GameState.showTimer) {
                            int npc_id = target.params[12];
                            int name_id = name_index;
                            if (GameState.nameLabels == null) {
                                GameState.nameLabels = GameState.decompressResource(62, true);
                            }
                            // The full text (the name, labelData entry 75, then the NPC's entry
                            // from resource 62) is built once per NPC. textPersonId remembers who
                            // it was built for.
                            if (GameState.textPersonId != npc_id) {
                                GameState.buildText = "";
                                GameState.buildText += GameState.readUtf8String(GameState.dialogLabels, name_id);
                                GameState.buildText += GameState.readUtf8String(GameState.labelData, 75);
                                GameState.buildText += GameState.readUtf8String(GameState.nameLabels, npc_id);
                                GameState.scrollOffset = 0;
                                GameState.textPersonId = npc_id;
                                GameState.scrollDirty = true;
                            }

                            if (GameState.scrollDirty) {
                                // The scrolling text is painted through canvasGraphics, not
                                // through g.
                                GameState.setClipRect(GameState.canvasGraphics, 0, 0, 240, 320);
                                GameState.canvasGraphics.setColor(16777215);
                                GameState.canvasGraphics.fillRoundRect(54, 300, 129, 18, 9, 9);
                                GameState.canvasGraphics.setColor(0);
                                GameState.canvasGraphics.drawRoundRect(54, 300, 129, 18, 9, 9);
                                GameState.scrollWidth = GameState.textFont.measureText(GameState.buildText, 120);
                                GameState.textFont.drawScrollingText(GameState.canvasGraphics, GameState.buildText, 58, 306, 120, 1, GameState.scrollOffset, GameState.scrollWidth);
                                GameState.setClipRect(GameState.canvasGraphics, 0, 0, 240, 320);
                                GameState.scrollDirty = false;
                            }

                            // Every 900 ms the text moves on by one step, wrapping to 0 at
                            // scrollWidth.
                            if ((GameState.endTime += GameState.frameDelta) >= 900L) {
                                ++GameState.scrollOffset;
                                GameState.scrollDirty = true;
                                if (GameState.scrollOffset >= GameState.scrollWidth) {
                                    GameState.scrollOffset = 0;
                                }

                                GameState.endTime = 0L;
                            }
                        }
                    }

                    // A pending box repaint draws either the name or, outside state 11, the gauge
                    // once, then clears both repaint flags.
                    if (GameState.boxDirty) {
                        g.setColor(16777215);
                        g.fillRoundRect(54, 300, 129, 18, 9, 9);
                        g.setColor(0);
                        g.drawRoundRect(54, 300, 129, 18, 9, 9);
                        if (!GameState.showGauge) {
                            GameState.textFont.drawText(g, name, 120, 306, 1);
                        } else if (GameState.gameState[0] != 11) {

                            drawGauge(g, 85, 303, GameState.gameState[30], target.params[12]);
                            GameState.showGauge = false;
                        }

                        GameState.boxDirty = false;
                        GameState.scrollDirty = false;
                    }

                    GameState.flags[6] = true;
                    // The marker sits 60 pixels above the NPC's tile, and flags[7] follows its
                    // facing (hDir 1).
                    GameState.gameState[39] = tile_x;
                    GameState.gameState[40] = tile_y - 60;
                    if (target.hDir == 1) {
                        GameState.flags[7] = true;
                    } else {
                        GameState.flags[7] = false;
                    }
                }

                GameState.inGame = true;
            }
        } else {
            // On losing the target the back button is drawn once, and the timers and marker flags
            // are reset.
            if (GameState.inGame) {
                drawBackButton(g);
                GameState.inGame = false;
            }

            GameState.startTime = 0L;
            GameState.endTime = 0L;
            GameState.scrollOffset = 0;
            GameState.flags[6] = false;
            GameState.flags[7] = false;
            GameState.textPersonId = -1;
        }

        // Storing the target lets the next call detect a change and repaint the box.
        GameState.lastTarget = Actor.targetId;
    }

    private static void drawBackButton(Graphics g) {
        // With a target in an ordinary state this only clears frozenFlag. With no target, or in
        // one of the listed states, it draws the grey back button with labelData entry 76 and sets
        // frozenFlag, which makes drawSoftKeys skip the name box.
        if (Actor.targetId >= 0 && GameState.gameState[0] != 2 && GameState.gameState[0] != 4 &&
                GameState.gameState[0] != 9 && GameState.gameState[0] != 1 && GameState.gameState[0] != 7 &&
                GameState.gameState[0] != 11 && GameState.gameState[0] != 10 &&
                GameState.gameState[0] != 14 && GameState.gameState[0] != 22 &&
                GameState.gameState[0] != 50 && GameState.gameState[0] != 51 &&
                GameState.gameState[0] != 26 && GameState.gameState[0] != 13 &&
                GameState.gameState[0] != 12) {
            GameState.frozenFlag = false;
        }
        else {
            GameState.setBottomColor(0x555555);
            GameState.drawButton(g, 54, 300, 129, 20, 9);
            GameState.clearBottomColor();
            GameState.textFont.setStyle(0);
            GameState.textFont.drawText(g, GameState.readUtf8String(GameState.labelData, 76), 120, 309, 3);
            if (!GameState.menuOpen) {
                GameState.cursorSprite.drawSprite(g, 46, 24, 307, 0, 0, 0);
            }
            GameState.frozenFlag = true;
        }
    }

    public static void drawBackdrop(Graphics g) {
        // Fills the whole 240x320 screen with black.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    // Five-tile gauge; a negative level draws the inverted style
    public static void drawGauge(Graphics g, int x, int y, int gauge_level, int index) {
        // The gauge is five tiles 14 pixels apart: the empty tile backgrounds are drawn first,
        // then the fills. Positive levels fill bands of 10, 20, 20, 20 and 30 points, and a
        // partial band is clipped to fill*13/size pixels. For example, level 42 gives tiles 0 and
        // 1 full, tile 2 a fill of 12*13/20 = 7 pixels, and tiles 3 and 4 empty.
        boolean invert = false;

        if (gauge_level < 0) {
            gauge_level = -gauge_level;
            invert = true;
        }

        // For inverted gauges band_size is the number of full 20-point tiles. The positive branch
        // overwrites it for each tile.
        int band_size = gauge_level / 20;
        int band_fill = 0;

        for (int step = 0; step < 5; ++step) {
            if (!invert) {
                // Bit 0 of record byte 15 selects the sprite pair, 137 with 136 or 135 with 134.
                if ((GameState.gameData[150 + index * 19 + 15] & 1) == 1) {
                    GameState.uiSprite.drawSprite(g, 137, x + (step * 14), y, 0, 0, 0);

                } else {
                    GameState.uiSprite.drawSprite(g, 135, x + (step * 14), y, 0, 0, 0);
                }
            } else {
                GameState.uiSprite.drawSprite(g, 139, x + (step * 14), y, 0, 0, 0);
            }
        }

        for (int step = 0; step < 5; ++step) {
            if (!invert) {

                boolean full_tile = false;

                switch (step) {
                    case 0:
                        band_size = 10;

                        if (gauge_level > 9) {
                            full_tile = true;
                        } else {
                            band_fill = gauge_level;
                        }
                        break;

                    case 1:
                        band_size = 20;

                        if (gauge_level > 29) {
                            full_tile = true;

                        } else {
                            band_fill = gauge_level - 10;

                            if (band_fill >= 17 && band_fill < 19) {
                                band_fill = 17;
                            }
                        }

                        break;

                    case 2:
                        band_size = 20;

                        if (gauge_level > 49) {
                            full_tile = true;

                        } else {
                            band_fill = gauge_level - 30;
                        }

                        break;

                    case 3:
                        band_size = 20;

                        if (gauge_level > 69) {
                            full_tile = true;

                        } else {
                            band_fill = gauge_level - 50;
                        }

                        break;

                    case 4:
                        band_size = 30;

                        // The last tile is full only at exactly 100; 99 clips to 29*13/30 = 12
                        // pixels.
                        if (gauge_level == 100) {
                            full_tile = true;
                        } else {
                            band_fill = gauge_level - 70;
                        }

                        break;

                    default:
                        break;
                }

                if (full_tile) {
                    if ((GameState.gameData[150 + index * 19 + 15] & 1) == 1) {
                        GameState.uiSprite.drawSprite(g, 136, x + (step * 14), y, 0, 0, 0);
                    } else {
                        GameState.uiSprite.drawSprite(g, 134, x + (step * 14), y, 0, 0, 0);
                    }
                } else if (band_fill > 0) {
                    GameState.setClipRect(g, x + (step * 14), y, band_fill * 13 / band_size, 16);

                    if ((GameState.gameData[150 + index * 19 + 15] & 1) == 1) {
                        GameState.uiSprite.drawSprite(g, 136, x + (step * 14), y, 0, 0, 0);
                    } else {
                        GameState.uiSprite.drawSprite(g, 134, x + (step * 14), y, 0, 0, 0);
                    }

                    GameState.setClipRect(g, 0, 0, 240, 320);
                }

            } else {
                // Inverted example: level -45 gives 2 full tiles, then tile 2 shows 5*15/20 = 3
                // pixels, and the later tiles get a fill clamped to 0.
                band_fill = gauge_level - step * 20;

                if (step < band_size) {
                    GameState.uiSprite.drawSprite(g, 138, x + (step * 14), y, 0, 0, 0);

                } else {

                    if (band_fill < 0) { band_fill = 0; }

                    GameState.setClipRect(g, x + (step * 14), y, band_fill * 15 / 20, 16);
                    GameState.uiSprite.drawSprite(g, 138, x + (step * 14), y, 0, 0, 0);
                    GameState.setClipRect(g, 0, 0, 240, 320);
                }
            }
        }

    }

    public static void drawItemList(Graphics g, byte[] record, int dual_mode, int busy_trigger, int idx_run_up, boolean is_item_table) {
        // Draws a titled panel with up to dual_mode rows from record, starting at entry idx_run_up
        // plus the scroll offset, and marks the cursor row. The panel and row texts are repainted
        // only when hudDirty is set. The packed geometry from drawPanel is kept in queueTable[0]
        // for later frames.
        int idx = idx_run_up + GameState.counters[2];
        int len_list = GameState.counters[3];

        // The number of rows shown is the list length counters[3], capped at dual_mode.
        if (len_list > dual_mode) {
            len_list = dual_mode;
        }

        int start_h;
        if (GameState.currentScreen == 3) {
            // Both branches use the same centring: with 4 rows the panel top is 160 - 34 + 20 =
            // 146.
            start_h = 160 - (dual_mode * 17 >> 1) + 20;
        } else {
            start_h = 160 - (dual_mode * 17 >> 1) + 20;
        }

        int panel_h = 34 + len_list * 18;

        // Title entry 13 pins the list at y 179. Entry 17 adds 12 pixels to the panel and to every
        // row, making room for a taller header.
        switch (busy_trigger) {
            case 13:
                start_h = 179;
                break;

            case 17:
                panel_h += 12;
                break;
            default:
                break;
        }

        GameState.textFont.setStyle(1);

        if (GameState.hudDirty) {
            if (busy_trigger == 22) {
                g.drawImage(GameState.images[0], 120, 0, 17);
            }

            int hi_point = 0;
            if (busy_trigger == 17) {
                hi_point = 12;
            }

            GameState.queueTable[0] = GameState.drawPanel(g, 14, start_h - 20, 212, panel_h, GameState.textFont, GameState.readUtf8String(record, busy_trigger), 0, hi_point + 22, 13);
        }

        // Panel geometry packed as x, y, width, height bytes
        int all_var = GameState.queueTable[0];
        // The arithmetic shift keeps the sign of the top byte for x, and the other three bytes are
        // masked to 0..255.
        int area_x = all_var >> 24;
        int area_y = all_var >> 16 & 255;
        int area_w = all_var >> 8 & 255;
        int area_h = all_var & 255;

        // compactMode repaints the row area in colorHilite, so a moved cursor leaves no old
        // highlight behind; navigate sets it on every key.
        if (GameState.compactMode) {
            g.setColor(GameState.colorHilite);
            g.fillRect(area_x + 1, area_y, area_w - 2, area_h + 5);
        }

        for (int i = 0; i < len_list; ++i) {
            int x_offset;

            // Rows are centred at x 120, or at 85 in counter state 6 or game state 22. Lists that
            // are not item tables and have a title other than 0 are drawn 30 pixels further left.
            if (GameState.counters[0] != 6 && GameState.gameState[0] != 22) {
                x_offset = 120;
            } else {
                x_offset = 85;
            }

            // Entries 117 and 25 are skipped
            if (idx == 117) {
                // A skip moves every later entry up one row in the list.
                idx++;
            }

            if (idx == 25) {
                idx++;
            }

            int y = start_h + 16 - 9 + i * 17;

            if (busy_trigger == 17) {
                y += 12;
            }

            if (GameState.hudDirty || GameState.compactMode) {
                g.setColor(GameState.colorSecondary);

                GameState.setMessageStyle(idx);

                if (is_item_table) {
                    if (idx == 25 && GameState.gameData[114] == 0) {
                        x_offset = 112;
                    }

                    if (idx == 25 && GameState.gameData[114] == 1) {
                        x_offset = 120;
                    }

                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset, y + 9, 3);

                    if (idx == 26) {
                        SellaNia.MenuDrawer.drawLock(g, 200, y, 240, 320);
                    }

                } else if (busy_trigger == 0) {
                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset, y + 9, 3);

                } else {
                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset - 30, y + 9, 6);
                }

            }

            // Selected row
            if (i == GameState.counters[1]) {
                // The cursor row is drawn on every call: a rounded bar from x 28, 183 pixels wide,
                // with the label redrawn on top of it.
                drawIsoView(g, 28, y, 183, 17, GameState.colorRowFill, GameState.colorRowTop, GameState.colorRowEdge);

                GameState.setMessageStyle(idx);

                if (is_item_table) {
                    if (idx == 25 && GameState.gameData[114] == 0) {
                        x_offset = 112;
                    }

                    if (idx == 25 && GameState.gameData[114] == 1) {
                        x_offset = 120;
                    }

                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset, y + 9, 3);

                    if (idx == 26) {
                        SellaNia.MenuDrawer.drawLock(g, 200, y, 240, 320);
                    }

                } else if (busy_trigger == 0) {
                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset, y + 9, 3);

                } else {
                    GameState.textFont.drawText(g, GameState.readUtf8String(record, idx), x_offset - 30, y + 9, 6);

                }
            }
            ++idx;
        }
    }

    public static void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(0);
        // Draws a fixed 27x14 colour swatch. The black shadow shows one pixel left of it and one
        // pixel below, and a black outline is drawn on top.
        g.fillRect(x, y, 27, 14);
        g.setColor(color);
        g.fillRect(x + 1, y - 1, 27, 14);
        g.setColor(0);
        g.drawRect(x + 1, y - 1, 26, 13);
    }

    // Moves the list cursor and scroll position from the pressed keys
    public static void navigate(int rows) {
        // A negative rows value leaves the cursor and scroll unchanged.
        if (rows < 0) {
            return;
        }
        int visible = GameState.counters[3];
        if (visible > rows) {
            visible = rows;
        }

        // Up keys (mask 0x4004) move the cursor up, otherwise scroll up, otherwise wrap to the
        // last entry. For example, with 10 entries, 4 visible and the list at the top, the cursor
        // becomes 3 and the scroll 6, which is absolute row 9. counters[7] keeps the row the
        // cursor left.
        if ((GameState.keysPressed & 0x4004) > 0) {
            GameState.compactMode = true;
            if (GameState.counters[1] > 0) {
                GameState.counters[7] = GameState.counters[1];
                GameState.counters[1]--;
            } else if (GameState.counters[2] > 0) {
                GameState.hudDirty = true;
                GameState.counters[2]--;
            } else {
                GameState.hudDirty = true;
                GameState.counters[7] = GameState.counters[1];
                GameState.counters[1] = (byte) (visible - 1);
                GameState.counters[2] = (byte) (GameState.counters[3] - visible);
            }
        }

        // Down keys (mask 0x20100) move the cursor down, otherwise scroll down, otherwise wrap to
        // the first entry. Scrolling and wrapping both ask for a full repaint.
        if ((GameState.keysPressed & 0x20100) > 0) {
            GameState.compactMode = true;
            if (GameState.counters[1] < visible - 1) {
                GameState.counters[7] = GameState.counters[1];
                GameState.counters[1]++;
            } else if (GameState.counters[2] < GameState.counters[3] - visible) {
                GameState.hudDirty = true;
                GameState.counters[2]++;
            } else {
                GameState.hudDirty = true;
                GameState.counters[7] = GameState.counters[1];
                GameState.counters[1] = 0;
                GameState.counters[2] = 0;
            }
        }

        // Left and right keys cycle the column counters[5] through 0 to counters[6] - 1, wrapping
        // at both ends.
        if ((GameState.keysPressed & 0x8010) > 0) {
            GameState.compactMode = true;
            if (GameState.counters[5] > 0) {
                GameState.counters[5]--;
            } else {
                GameState.counters[5] = (byte) (GameState.counters[6] - 1);
            }
        }

        if ((GameState.keysPressed & 0x10040) > 0) {
            GameState.compactMode = true;
            if (GameState.counters[5] < GameState.counters[6] - 1) {
                GameState.counters[5]++;
            } else {
                GameState.counters[5] = 0;
            }
        }
    }

    public static void resetListCursor() {
        // Zeroes counters 1 to 6 (cursor, scroll, lengths and column) and leaves counters[0] and
        // counters[7] as they were. Both flags force a repaint.
        GameState.counters[1] = 0;
        GameState.counters[2] = 0;
        GameState.counters[3] = 0;
        GameState.counters[4] = 0;
        GameState.counters[5] = 0;
        GameState.counters[6] = 0;

        GameState.compactMode = true;
        GameState.hudDirty = true;
    }

    /** The menu cursor of the title and level screens: moves as navigate does, with a tick. */
    public static void scrollCursor(int rows) {
        // The absolute row is compared before and after navigate, so the sound plays only when the
        // cursor or scroll actually moved, wraps included.
        int row = GameState.counters[1] + GameState.counters[2];
        navigate(rows);
        if (row != GameState.counters[1] + GameState.counters[2]) {
            GameState.playMoveSound();
        }
    }

    /** Opens a menu at its first row; the pause menu shows four rows. */
    public static void resetMenu() {
        resetListCursor();
        GameState.optionCount = 4;
        GameState.fullRedraw = true;
    }

    /**
     * Each frame of the pause menu: the list shows all its rows. The world under it stands still
     * as only the world screen moves it, and it is still drawn (the menu asks for a full redraw):
     * a world paused here could only be resumed when the menu was left straight from the world.
     */
    public static void updatePauseMenu() {
        GameState.optionCount = GameState.counters[3];
    }

    /** Turns the tutorial to its next page, back to the first after the last. */
    public static void nextPage() {
        // The tutorial has four pages with extendedHelp and two without; page 1 without it wraps
        // to page 0.
        if (++GameState.helpPage >= (GameState.extendedHelp ? 4 : 2)) {
            GameState.helpPage = 0;
        }
    }

    /** Leaves the wardrobe: its row cursor goes back to the top and the world is redrawn. */
    public static void closeWardrobe() {
        GameState.wardrobeRow = 0;
        GameState.worldPaused = false;
        GameState.fullRedraw = true;
    }

    /**
     * Stores the outfit bytes 4 to 9 in the save and gives the player the new look; the player's
     * params are the save bytes its sprite is recoloured from.
     */
    public static void applyOutfit(int row, byte[] outfit) {
        // Only save bytes 4 to 9 are copied, stopping early for a shorter outfit; bytes 0 to 3
        // keep their values.
        for (int i = 4; i < 10 && i < outfit.length; i++) {
            GameState.gameData[i] = outfit[i];
        }
        Actor.player.loadAppearance(GameState.gameData, 0);
        // All ten params are refreshed from the save after loadAppearance, so they match save
        // bytes 0 to 9.
        for (int i = 0; i < 10; i++) {
            Actor.player.params[i] = GameState.gameData[i];
        }
    }

    public static void refreshWardrobe() {
        GameState.fullRedraw = true;
        GameState.hudDirty = true;
    }

    /** Draws the top bar now, whether or not the HUD is marked dirty. */
    public static void drawTopBar(Graphics g) {
        GameState.hudDirty = true;
        drawStatusBar(g);
    }

    /** The wardrobe: the player on the left and the three outfit rows with their values. */
    public static void drawWardrobe(Graphics g) {
        // The wardrobe is drawn only when fullRedraw is set. Each row is a button 50 pixels below
        // the previous one, the selected row in colorSecondary, and the top colour is cleared
        // after each row.
        if (!GameState.fullRedraw) {
            return;
        }
        drawBackdrop(g, false);
        Actor.player.drawPart(g, 1, GameState.gameData[0], 60, 200);
        for (int row = 0; row < 3; row++) {
            if (row == GameState.wardrobeRow) {
                GameState.setTopColor(GameState.colorSecondary);
            }
            GameState.drawButton(g, 120, 80 + row * 50, 110, 40, 9);
            GameState.clearTopColor();
            GameState.textFont.drawString(g, "" + GameState.outfit[row], 175, 100 + row * 50, 3);
        }
    }

    /**
     * Screen 5, the talk ring, is drawTalkRing. The ring's keys arm a step under the ring names;
     * drawTalkRing runs it under its own names.
     */
    public static void drawTalk(Graphics g) {
        // Copying and then clearing ringStep hands each step over once. drawTalkRing uses the
        // pending copy only after its 300 ms wait.
        if (GameState.ringStep != 0) {
            GameState.stepPending = GameState.ringStep;
            GameState.pendingGroup = GameState.ringGroup;
            GameState.pendingOption = GameState.ringOption;
            GameState.ringStep = 0;
        }
        drawTalkRing(g);
    }

    /** The help pages of screen 26 are the paged dialog, turned by helpPage. */
    public static void drawHelp(Graphics g, boolean overlay) {
        // The help pages reuse the paged dialog by copying helpPage into pageIndex first.
        GameState.pageIndex = GameState.helpPage;
        drawDialog(g, overlay);
    }

    /** The tutorial pages are the first four tip texts (two without extendedHelp). */
    public static void drawTutorial(Graphics g, boolean box) {
        // Resource 56 is decompressed on first use and kept in tipTexts. The page text is wrapped
        // to 210 pixels, and the counter shows the page number over the total.
        if (GameState.tipTexts == null) {
            GameState.tipTexts = GameState.decompressResource(56, true);
        }
        if (box) {
            GameState.drawButton(g, 8, 60, 224, 200, 9);
        }
        GameState.textFont.setPalette(1);
        GameState.textFont.drawWrapped(g, GameState.readUtf8String(GameState.tipTexts, GameState.helpPage), 120, 80, 210, 3);
        GameState.textFont.drawString(g, "" + (GameState.helpPage + 1) + "/" + (GameState.extendedHelp ? 4 : 2), 120, 240, 3);
    }

    /** Looks for an ability that passed a threshold; its event (4 to 11) becomes the pending one. */
    public static void checkEvents() {
        chooseUpgradeTarget();
        // When no ability qualifies, unlockTarget is -1, so pendingEvent becomes -1.
        GameState.pendingEvent = GameState.unlockTarget;
    }

    /**
     * Freezes the world under the event view. Events 8 and 11 use the second colour scheme, and
     * a reset starts the portrait at the scheme's first frame.
     */
    public static void openEventView(boolean reset) {
        GameState.worldPaused = true;
        // flags[10] selects the colour scheme. With reset set, gameState[42] starts at 42 for the
        // first scheme and at 47 for events 8 and 11.
        GameState.flags[10] = GameState.pendingEvent != 8 && GameState.pendingEvent != 11;
        if (reset) {
            GameState.gameState[42] = GameState.flags[10] ? 42 : 47;
        }
    }

    public static void initOverlay() {
        // Clears the dismissal and asks for a full redraw, so the next drawOverlay draws the
        // message box.
        GameState.overlayDismissed = false;
        GameState.fullRedraw = true;
    }

    /** The message overlay: the message in a box until a key dismisses it. */
    public static void drawOverlay(Graphics g) {
        // Dismissal is handled on the next draw: the overlay mode goes back to 0 and a full redraw
        // is requested instead of drawing the box.
        if (GameState.overlayDismissed) {
            GameState.overlayMode = 0;
            GameState.overlayDismissed = false;
            GameState.fullRedraw = true;
            return;
        }
        GameState.drawButton(g, 20, 120, 200, 80, 9);
        GameState.textFont.setPalette(1);
        if (GameState.message != null) {
            GameState.textFont.drawWrapped(g, GameState.message, 120, 140, 190, 3);
        }
    }

    /**
     * A menu box: the title is entry title of texts and the rows are the entries from first on,
     * at most rows of them visible, scrolled by counters[2]; the cursor row is marked.
     */
    public static void drawDialog(Graphics g, byte[] texts, int rows, int title, int first, boolean box) {
        // The rows shown are counters[3] capped at rows, and an empty list (counters[3] at 0)
        // still shows rows entries. The height is 40 plus 20 per row, centred on y 160: 3 rows
        // give a height of 100 and a top of 110.
        int count = GameState.counters[3] < rows ? GameState.counters[3] : rows;
        if (count < 1) {
            count = rows;
        }
        int h = 40 + count * 20;
        int top = 160 - h / 2;
        if (box) {
            GameState.drawButton(g, 20, top, 200, h, 9);
        }
        GameState.textFont.setPalette(1);
        GameState.textFont.drawString(g, GameState.readUtf8String(texts, title), 120, top + 12, 3);
        for (int i = 0; i < count; i++) {
            int y = top + 36 + i * 20;
            GameState.textFont.setPalette(i == GameState.counters[1] ? 1 : 0);
            // Each row's entry is first plus the scroll offset plus the row, so the window slides
            // over the texts as counters[2] changes.
            GameState.textFont.drawString(g, GameState.readUtf8String(texts, first + GameState.counters[2] + i), 120, y, 3);
            if (i == GameState.counters[1]) {
                // The cursor row is flanked by a right-pointing pointer at x 40 and a
                // left-pointing one at x 200.
                drawPointer(g, 40, y, 7, 1, 15766544);
                drawPointer(g, 200, y, 7, 3, 15766544);
            }
        }
    }
}
