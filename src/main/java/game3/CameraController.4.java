package game3;

// Dispatches scripted command codes to game state, camera, audio and entity handlers.
public final class CameraController extends GameCanvas {
  /**
   * Runs one scripted instruction. Every case returns or breaks; only 207 and 218 fall through,
   * into opcodes 138 and 147.
   */
  static void dispatch(int opcode, int arg1, int arg2, int arg3, int arg4) {
    switch (opcode) {
      case 10:
      case 11:
      case 12:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        notifyEntity(arg1, opcode, -1, -1);
        return;
      case 100:
        if (arg1 == 0) {
          jumpFlag = true;
          if (Actor.player != null) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
          }
          enterGroup(arg2);
          return;
        }
        if (arg1 == 1) {
          setGroupFlag(arg2, false);
          return;
        }
        if (arg1 == 2) {
          setGroupFlag(arg2, true);
          return;
        }
        break;
      case 101:
        applyGroupMode(arg1, arg2);
        return;
      case 102:
        // The anchor stays -1 when no gate has the id.
        GameCanvas.anchor = -1;
        for (int i = 0; i < Actor.gateCount; i++)
          if (Actor.gateIds[i] == arg1) {
            GameCanvas.anchor = i;
            return;
          }

        break;
      case 103:
        GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.spriteSheetI, arg1));
        GameCanvas.gameState[6] = arg2;
        GameCanvas.gameState[7] = arg3;
        GameHud.setScreen(1);
        return;
      case 104:
        // Both codes show plain text through opcode 133 with no speaker.
        dispatch(133, -2, arg1, -1, -1);
        return;
      case 105:
        dispatch(133, -2, arg1, -1, -1);
        return;
      case 106:
        // The old grid is released and collected before the new one is allocated, so both never
        // need to fit in memory at once. The write cursor restarts at 0.
        GameCanvas.pathGrid = null;
        System.gc();
        GameCanvas.pathGrid = new int[arg1][];
        for (int j = 0; j < arg1; j++)
          GameCanvas.pathGrid[j] = new int[5];

        GameCanvas.gameState[8] = 0;
        return;
      case 107:
        if (arg4 == -1)
          arg4 = 0;
        try {
          // Gamestate[8] is the write cursor into pathGrid, so rows fill in call order after
          // opcode 106. Arg1 keeps only its last three digits; for example, 2045 stores 45.
          GameCanvas.pathGrid[GameCanvas.gameState[8]][0] = arg1 % 1000;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][2] = arg2;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][1] = arg3;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][3] = arg4;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][4] = GameCanvas.playerStateAlt;
          GameCanvas.gameState[8]++;
          return;
        } catch (Exception exception) {
          return;
        }
      case 108: {
        int k = 0;
        if (Actor.targetId >= 0)
          k = Actor.targetId;
        else
          k = Actor.previousTargetId;
        if (k >= 0) {
          GameCanvas.gameState[51] = 0;
          Actor a = GameCanvas.objects[GameCanvas.findEntityById(k)];
          if (a.kind == 5)
            GameCanvas.gameState[51] = a.params[13];
          GameCanvas.gameState[9] = 0;
          GameHud.setScreen(4);
          return;
        }
        break;
      }
      case 109:
        GameCanvas.mapE = null;
        System.gc();
        GameCanvas.mapE = new int[arg1];
        return;
      case 110:
        if (arg1 < 2) {
          GameCanvas.gameState[10] = arg1;
          // Arg1 picks the source: below 2 stores arg1 itself, 2 stores the literal arg2, 3 reads
          // mapE, 4 reads the flag as 0 or 1, 5 reads gameData, 6 reads the maximum index found by
          // opcode 163, 7 reads hintIndices, 8 reads cash and 11 reads soul. The values 9 and 10
          // leave the slot unchanged.
          return;
        }
        // Arg1 0 starts an AND chain (flag true, OR mode off) and arg1 1 starts an OR chain (flag
        // false, OR mode on). Any other value leaves both flags unchanged.
        if (arg1 == 2) {
          // Combines the comparison of gameState[10] and gameState[11] into flags[0]. When
          // flags[1] is set (opcode 112 with arg1 1), a true result ORs into the flag and a false
          // one leaves it alone. Otherwise the result ANDs with the flag, so a chain of tests
          // stays true only if every one passes.
          GameCanvas.gameState[10] = arg2;
          // This is the same as opcode 100 but conditional on flags[0]. Unlike opcode 100, it does
          // not set jumpFlag or check the player for null.
          return;
        }
        // Runs the shifted instruction only when flags[0] holds. Its last argument is always -1.
        if (arg1 == 3) {
          // Uses the same source codes as opcode 110, but the destination is mapE[arg3]. Codes 8
          // and above change nothing.
          GameCanvas.gameState[10] = GameCanvas.mapE[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.gameState[10] = 1;
            return;
          }
          // Uses the same source codes, written into gameData[arg3] as a byte.
          GameCanvas.gameState[10] = 0;
          // 0x36ee80 is 3,600,000, the number of milliseconds in an hour, and 60000 is the number
          // in a minute. For example, arg1 2 and arg2 30 give 9,000,000.
          return;
        }
        // Runs the shifted instruction only when flags[0] is clear.
        if (arg1 == 5) {
          GameCanvas.gameState[10] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameState[10] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.gameState[10] = GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameState[10] = GameCanvas.cash;
          // Subtraction binds tighter than the shift, so the offset is centred on the screen and
          // then scaled by 16. For example, (200 - 120) << 4 gives 1280. The focus is changed only
          // in state 2.
          return;
        }
        // Converts unsigned 16-bit values to signed ones. For example, 65535 becomes -1 and 40000
        // becomes -25536. Exactly 32768 is left positive.
        if (arg1 == 11) {
          GameCanvas.gameState[10] = GameCanvas.soul;
          return;
        }
        if (arg1 > 8)
          return;
        break;
      case 111:
        // Cash is clamped to 0..999999 after the add.
        if (arg1 < 2) {
          GameCanvas.gameState[11] = arg1;
          return;
        }
        if (arg1 == 2) {
          // Bit numbers 1 to 8 map to a mask. For example, arg2 3 gives 0x04. Any other value does
          // nothing.
          GameCanvas.gameState[11] = arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.gameState[11] = GameCanvas.mapE[arg2];
          // Mapping the result through a byte keeps these int slots within -128..127. For example,
          // 120 + 10 stores -126. Division by zero throws.
          return;
        }
        if (arg1 == 4) {
          // 127 marks an unset entry. Only entry 0 is handled here, and a negative value is reset
          // to 127.
          if (GameCanvas.flags[0]) {
            GameCanvas.gameState[11] = 1;
            return;
          }
          GameCanvas.gameState[11] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.gameState[11] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameState[11] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          // An arg2 of 0 restarts the transition frame. Arg1 0 and arg1 1 choose paired variants
          // of each effect; arg1 2 selects a coloured effect using arg3.
          GameCanvas.gameState[11] = GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameState[11] = GameCanvas.cash;
          // Reads a 16-byte record from spriteBytesS as big-endian 16-bit fields at offsets 0, 2
          // and 6. For example, bytes 0x01 0x2C at offset 2 give 300, which is stored as 1500
          // after the multiply by 5.
          return;
        }
        if (arg1 == 11) {
          GameCanvas.gameState[11] = GameCanvas.soul;
          return;
        }
        if (arg1 > 8)
          return;
        break;
      case 112:
        switch (arg1) {
          case 0:
            // The values at 4..7 are backed up to 92..95 before the row values overwrite 5 and 7.
            // Mode 0 restores them.
            GameCanvas.flags[0] = true;
            GameCanvas.flags[1] = false;
            break;
          case 1:
            GameCanvas.flags[0] = false;
            // Slot 87 is used unless it is unset or one of 0, 5 or 6; otherwise slot 88 is used
            // unless it is unset or 0.
            GameCanvas.flags[1] = true;
            // This is the inverse of opcode 159. A clear bit or an out-of-range bit number keeps
            // the flag true when either flag was already set. A set bit always clears it.
            break;
        }
        return;
      case 113:
        switch (arg1) {
          case 0:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] == GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] == GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 1:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] != GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] != GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 2:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] < GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] < GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
          case 3:
            if (GameCanvas.flags[1]) {
              if (GameCanvas.gameState[10] > GameCanvas.gameState[11]) {
                GameCanvas.flags[0] = true;
                break;
              }
              break;
            }
            if (GameCanvas.gameState[10] > GameCanvas.gameState[11] && GameCanvas.flags[0]) {
              GameCanvas.flags[0] = true;
              break;
            }
            GameCanvas.flags[0] = false;
            break;
        }
        return;
      case 114:
        if (GameCanvas.flags[0]) {
          if (arg1 == 0) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
            enterGroup(arg2);
            return;
          }
          if (arg1 == 1) {
            setGroupFlag(arg2, false);
            return;
          }
          if (arg1 == 2) {
            setGroupFlag(arg2, true);
            return;
          }
        }
        break;
      case 115:
        unlockGroup(arg1);
        return;
      case 116:
        if (GameCanvas.flags[0])
          dispatch(arg1, arg2, arg3, arg4, -1);
        break;
      case 117:
        if (arg1 < 2) {
          GameCanvas.mapE[arg3] = arg1;
          return;
        }
        if (arg1 == 2) {
          GameCanvas.mapE[arg3] = arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.mapE[arg3] = GameCanvas.mapE[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.mapE[arg3] = 1;
            return;
          }
          GameCanvas.mapE[arg3] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.mapE[arg3] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.mapE[arg3] = GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.mapE[arg3] = GameCanvas.hintIndices[arg2];
          return;
        }
        break;
      case 118:
        GameCanvas.pathCosts = null;
        System.gc();
        GameCanvas.gameState[12] = arg1 % 1000;
        GameCanvas.selectedIndex = -1;
        GameCanvas.pathCosts = new int[arg2][];
        for (int l1 = 0; l1 < arg2; l1++)
          GameCanvas.pathCosts[l1] = new int[2];

        break;
      case 119:
        GameCanvas.pathCosts[arg1][0] = arg2 % 1000;
        GameCanvas.pathCosts[arg1][1] = arg3;
        return;
      case 120: {
        if (GameCanvas.playerState == 1)
          GameCanvas.playerState = 2;
        GameCanvas.dialogStrings = null;
        System.gc();
        GameCanvas.dialogStrings = new String[16];
        GameCanvas.messageTimer = arg2;
        GameCanvas.messageStyle = arg3;
        if (arg1 > -1) {
          Actor a1 = findRoomById(arg1);
          if (a1 != null) {
            if (GameCanvas.messageTimer == -1)
              GameCanvas.timer = 30;
            GameCanvas.messageTarget = a1.params[22];
            // Each record in codeBytes is 201 bytes, and its first byte is an unsigned string
            // index. A byte read as -5 becomes 251.
            int k2 = GameCanvas.codeBytes[a1.params[12] * 201];
            if (k2 < 0)
              k2 += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.backdrop, k2);
          } else {
            GameCanvas.dialogStrings[0] = "INVALID NPC NAME";
          }
        } else if (arg1 == -1) {
          if (GameCanvas.messageTimer == -1)
            GameCanvas.messageTimer = 30;
          GameCanvas.messageTarget = -1;
          GameCanvas.dialogStrings[0] = defaultPlayerName();
        } else if (arg1 == -2) {
          GameCanvas.messageTarget = -2;
        }
        GameHud.setScreen(6);
        return;
      }
      case 122:
        if (arg1 == 997)
          GameCanvas.widthTable[arg2] = GameCanvas.gameData[66];
        else
          GameCanvas.widthTable[arg2] = arg1;
        return;
      case 123:
        GameCanvas.gameData[32] = (byte) arg1;
        return;
      case 124:
        GameCanvas.gameData[32]++;
        return;
      case 125:
        if (arg1 < 2) {
          GameCanvas.gameData[arg3] = (byte) arg1;
          return;
        }
        if (arg1 == 2) {
          GameCanvas.gameData[arg3] = (byte) arg2;
          return;
        }
        if (arg1 == 3) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.mapE[arg2];
          return;
        }
        if (arg1 == 4) {
          if (GameCanvas.flags[0]) {
            GameCanvas.gameData[arg3] = 1;
            return;
          }
          GameCanvas.gameData[arg3] = 0;
          return;
        }
        if (arg1 == 5) {
          GameCanvas.gameData[arg3] = GameCanvas.gameData[arg2];
          return;
        }
        if (arg1 == 6) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.gameState[35];
          return;
        }
        if (arg1 == 7) {
          GameCanvas.gameData[arg3] = (byte) GameCanvas.hintIndices[arg2];
          return;
        }
        if (arg1 == 8) {
          GameCanvas.gameData[arg3] = 0;
          return;
        }
        // Raises by 10, capped at 99. For example, 95 becomes 99.
        if (arg1 == 9) {
          int l2 = 0;
          l2 = GameCanvas.gameData[arg2] + 10;
          if (l2 > 99)
            l2 = 99;
          GameCanvas.gameData[arg3] = (byte) l2;
          return;
        }
        // Lowers by 10, floored at 1. For example, 7 becomes 1.
        if (arg1 == 10) {
          int i4 = 0;
          i4 = GameCanvas.gameData[arg2] - 10;
          if (i4 < 1)
            i4 = 1;
          GameCanvas.gameData[arg3] = (byte) i4;
          return;
        }
        break;
      case 126:
        GameCanvas.health = arg1 * 0x36ee80 + arg2 * 60000;
        return;
      case 127:
        if (!GameCanvas.flags[0]) {
          if (arg1 == 0) {
            Actor.player.looping = true;
            Actor.player.setAnimation(0 + Actor.player.vDir);
            enterGroup(arg2);
            return;
          }
          if (arg1 == 1) {
            setGroupFlag(arg2, false);
            return;
          }
          if (arg1 == 2) {
            setGroupFlag(arg2, true);
            return;
          }
        }
        break;
      case 128:
        if (!GameCanvas.flags[0])
          dispatch(arg1, arg2, arg3, arg4, -1);
        break;
      case 129:
        GameCanvas.readUtf8String(GameCanvas.spriteSheetI, arg1);
        break;
      case 130:
        GameCanvas.gameData[1900] = (byte) GameCanvas.currentLevel;
        GameCanvas.warpTarget = arg1;
        setNextScene(98, 4);
        return;
      case 131:
        if (Actor.player != null) {
          Actor.player.hDir = arg1;
          Actor.player.vDir = arg2;
          Actor.player.setAnimation(0 + Actor.player.vDir);
        }
        break;
      case 132: {
        Actor a2 = findRoomById(arg1);
        if (a2 != null) {
          a2.params[10] = a2.params[22];
          a2.params[11] = arg2 % 1000;
          a2.params[13] = arg3;
        }
        return;
      }
      case 133: {
        // The 7777 text and the -3 and -6 tables are decompressed on first use and kept
        // afterwards.
        if (arg2 == 7777) {
          if (GameCanvas.musicData == null)
            GameCanvas.musicData = decompressResource(64, true);
          GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.musicData, 36));
        } else if (arg1 > -3) {
          GameHud.splitByBracket(GameCanvas.readUtf8String(GameCanvas.spriteSheetI, arg2 % 1000));
        } else if (arg1 == -3) {
          // Mode -3 reads a pair of strings: entry 2n is the speaker name and entry 2n+1 is the
          // body. For example, arg2 = 4 reads entries 8 and 9.
          int l3 = arg2 << 1;
          if (GameCanvas.levelData2 == null)
            GameCanvas.levelData2 = decompressResource(63, true);
          GameHud.splitByBracket(
              GameCanvas.readUtf8String(GameCanvas.levelData2, l3 + 1));
          GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.levelData2, l3);
        } else if (arg1 == -4) {
          String hubMessage = GameCanvas.readUtf8String(GameCanvas.itemData, arg2);
          if (hubMessage != null)
            GameHud.splitByBracket(hubMessage);
        } else if (arg1 == -6) {
          if (GameCanvas.effectData == null)
            GameCanvas.effectData = decompressResource(59, true);
          String questMessage = GameCanvas.readUtf8String(GameCanvas.effectData, arg2);
          if (questMessage != null)
            GameHud.splitByBracket(questMessage);
        } else if (arg1 == -7) {
          // Mode -7 uses three entries per item: 3n is the name and 3n+1 is the body. For example,
          // arg2 = 2 reads entries 6 and 7.
          String item = GameCanvas.readUtf8String(GameCanvas.menuTextData, arg2 * 3 + 1);
          if (item != null)
            GameHud.splitByBracket(item);
          GameCanvas.dialogStrings[0] =
              GameCanvas.readUtf8String(GameCanvas.menuTextData, arg2 * 3);
        }
        if (arg1 > -1) {
          Actor a3 = findRoomById(arg1);
          if (a3 != null) {
            if (GameCanvas.timer == -1)
              GameCanvas.timer = 30;
            GameCanvas.gameState[6] = a3.params[22];
            GameCanvas.gameState[30] = GameCanvas.gameData[150 + a3.params[12] * 19];
            // The same unsigned-byte rule as opcode 120 applies. gameState[30] takes byte 0 of
            // this actor's 19-byte record at 150.
            int i3 = GameCanvas.codeBytes[a3.params[12] * 201];
            if (i3 < 0)
              i3 += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.backdrop, i3);
          }
        } else if (arg1 == -1) {
          if (GameCanvas.timer == -1)
            GameCanvas.timer = 30;
          GameCanvas.gameState[6] = -1;
          GameCanvas.dialogStrings[0] = defaultPlayerName();
        } else if (arg1 == -2) {
          GameCanvas.gameState[6] = -2;
        } else if (arg1 == -3) {
          GameCanvas.gameState[6] = -3;
        } else if (arg1 == -6) {
          GameCanvas.gameState[6] = -6;
        } else if (arg1 == -7) {
          GameCanvas.gameState[6] = -7;
        } else if (arg1 == -4) {
          // Scans live actors of kind 4 whose params[12] matches gameData[66]. When several match,
          // the last one fills in the speaker.
          for (int i1 = 0; i1 < GameCanvas.gameState[3]; i1++) {
            Actor a5 = GameCanvas.objects[i1];
            if (a5 == null || a5.kind != 4 || a5.params[12] != GameCanvas.gameData[66])
              continue;
            if (GameCanvas.timer == -1)
              GameCanvas.timer = 30;
            GameCanvas.gameState[6] = a5.params[22];
            GameCanvas.gameState[30] = GameCanvas.gameData[150 + a5.params[12] * 19];
            int j3 = GameCanvas.codeBytes[a5.params[12] * 201];
            if (j3 < 0)
              j3 += 256;
            GameCanvas.dialogStrings[0] = GameCanvas.readUtf8String(GameCanvas.backdrop, j3);
          }

        }
        // Mode -3 always clears gameState[7]. Every other mode copies arg3 into it.
        if (arg1 != -3)
          GameCanvas.gameState[7] = arg3;
        else
          GameCanvas.gameState[7] = 0;
        GameHud.setScreen(1);
        return;
      }
      case 134: {
        int j1 = 0;
        j1 = GameHud.hasChangedStats();
        if (j1 == 1) {
          alertLevel = 1;
          hintOn = true;
          elapsedTime = 0L;
          GameHud.setScreen(9);
          return;
        }
        break;
      }
      case 135: {
        if (arg2 == 9999) {
          // Each record is 19 bytes starting at 150. For example, hintIndices[2] = 3 gives offset
          // 150 + 57 = 207. This value is held within -100..100, except that a product below -100
          // is not clamped and division by arg3 = 0 throws.
          int k1 = 150 + GameCanvas.hintIndices[2] * 19;
          int i2 = 0;
          switch (arg1) {
            case 0:
              if ((i2 = GameCanvas.gameData[k1] + arg3) > 100) {
                GameCanvas.gameData[k1] = 100;
                break;
              }
              if (i2 < -100) {
                GameCanvas.gameData[k1] = -100;
                break;
              }
              GameCanvas.gameData[k1] += (byte) arg3;
              break;

            case 1:
              if ((i2 = GameCanvas.gameData[k1] - arg3) < -100) {
                GameCanvas.gameData[k1] = -100;
                break;
              }
              if (i2 > 100) {
                GameCanvas.gameData[k1] = 100;
                break;
              }
              GameCanvas.gameData[k1] -= (byte) arg3;
              break;

            case 2:
              if ((i2 = GameCanvas.gameData[k1] * arg3) > 100) {
                GameCanvas.gameData[k1] = 100;
                break;
              }
              GameCanvas.gameData[k1] *= (byte) arg3;
              break;

            case 3:
              GameCanvas.gameData[k1] = (byte) (GameCanvas.gameData[k1] / arg3);
              break;
          }
          return;
        }
        // Stats at 34..45 first receive the sentinels 101 or -1 on overflow. The sentinels are
        // then clamped to 100 or 0, and statLimitFlags records 1 for hitting the top and 2 for
        // hitting the bottom. Index arg2 - 34 runs from 0 to 11.
        if (arg2 >= 34 && arg2 <= 45) {
          int l4 = 0;
          switch (arg1) {
            case 0:
              if ((l4 = GameCanvas.gameData[arg2] + arg3) > 100) {
                GameCanvas.gameData[arg2] = 101;
                break;
              }
              GameCanvas.gameData[arg2] += (byte) arg3;
              break;

            case 1:
              if ((l4 = GameCanvas.gameData[arg2] - arg3) < 0) {
                GameCanvas.gameData[arg2] = -1;
                break;
              }
              GameCanvas.gameData[arg2] -= (byte) arg3;
              break;

            case 2:
              if ((l4 = GameCanvas.gameData[arg2] * arg3) > 100) {
                GameCanvas.gameData[arg2] = 101;
                break;
              }
              GameCanvas.gameData[arg2] *= (byte) arg3;
              break;

            case 3:
              GameCanvas.gameData[arg2] = (byte) (GameCanvas.gameData[arg2] / arg3);
              break;
          }
          if (GameCanvas.gameData[arg2] > 100) {
            GameCanvas.gameData[arg2] = 100;
            GameCanvas.statLimitFlags[arg2 - 34] = 1;
          }
          if (GameCanvas.gameData[arg2] < 0) {
            GameCanvas.gameData[arg2] = 0;
            GameCanvas.statLimitFlags[arg2 - 34] = 2;
          }
          // An add of zero is reported as a lower-limit hit even when the value did not move.
          if (arg1 == 0 && arg3 == 0)
            GameCanvas.statLimitFlags[arg2 - 34] = 2;
          return;
        }
        // All other bytes get plain byte arithmetic with no clamp, so they wrap. For example, 120
        // + 10 stores -126.
        switch (arg1) {
          case 0:
            GameCanvas.gameData[arg2] += (byte) arg3;
            break;

          case 1:
            GameCanvas.gameData[arg2] -= (byte) arg3;
            break;

          case 2:
            GameCanvas.gameData[arg2] *= (byte) arg3;
            break;

          case 3:
            GameCanvas.gameData[arg2] = (byte) (GameCanvas.gameData[arg2] / arg3);
            break;
        }
        return;
      }
      // Falls through into opcode 138 after resetting.
      case 207:
        GameCanvas.pendingReset = 1;
        GameHud.setScreen(1);
      case 138:
        if (arg1 >= 1) {
          GameCanvas.gameState[50] = 20;
          GameCanvas.gameData[109] = (byte) (arg1 - 1);
          dispatch(133, -7, arg1 - 1, -1, -1);
          return;
        }
        break;
      case 139: {
        Actor a4 = findRoomById(arg1);
        if (a4 != null) {
          a4.vDir = arg3;
          a4.hDir = arg2;
          a4.setAnimation(0 + a4.vDir);
          return;
        }
        break;
      }
      case 140: {
        Actor a6 = findRoomById(arg1);
        if (a6 != null && a6.params[14] == arg1) {
          a6.level = arg2;
          return;
        }
        break;
      }
      case 142:
        GameCanvas.focusOffsetX = arg2;
        GameCanvas.focusOffsetY = arg3;
        if (GameCanvas.gameState[0] == 2) {
          GameCanvas.focusEntity = GameCanvas.objects[findEntityById(arg1)];
          GameCanvas.focusOffsetX = GameCanvas.focusOffsetX - screenWidth / 2 << 4;
          GameCanvas.focusOffsetY = GameCanvas.focusOffsetY - viewHeight / 2 << 4;
          return;
        }
        break;
      case 143:
        return;
      case 144:
        if (arg1 > 32768)
          arg1 -= 65536;
        if (arg2 > 32768)
          arg2 -= 65536;
        GameCanvas.gameState[33] = arg1;
        GameCanvas.gameState[34] = arg2;
        return;
      case 145: {
        Actor a7 = findRoomById(arg1);
        if (a7 != null) {
          a7.params[18] = arg2;
          a7.params[19] = arg3;
          return;
        }
        break;
      }
      case 146: {
        Actor a8 = findRoomById(arg1);
        if (arg2 == 8888)
          arg2 = Actor.player.spriteId;
        if (a8 != null) {
          a8.path = new int[2];
          a8.path[0] = GameCanvas.objects[findEntityById(arg2)].posX + a8.params[18];
          a8.path[1] = GameCanvas.objects[findEntityById(arg2)].posY + a8.params[19];
          a8.params[16] = a8.params[15];
          a8.params[15] = 3;
          return;
        }
        break;
      }
      // Falls through into opcode 147, which only returns.
      case 218:
        GameHud.selectEntry(arg1);
        GameHud.applyEntry();
      case 147:
        return;
      case 150:
        if (arg1 == 0) {
          GameCanvas.optionEnabled = false;
          return;
        }
        GameCanvas.optionEnabled = true;
        return;
      case 151:
        GameCanvas.objects[findEntityById(arg1)].anchorX = arg2;
        GameCanvas.objects[findEntityById(arg1)].anchorY = arg3;
        return;
      case 152:
        if ((GameCanvas.cash += arg1) < 0)
          GameCanvas.cash = 0;
        else if (GameCanvas.cash > 999999)
          GameCanvas.cash = 999999;
        GameCanvas.gameState[44] = 12;
        GameCanvas.cashChanged = true;
        return;
      case 153:
        GameCanvas.gameData[1900] = -1;
        setNextScene(98, 8);
        return;
      case 154: {
        if (arg1 != -1) {
          Actor target = GameCanvas.objects[indexOfEntity(findRoomById(arg1))];
          Actor.targetId = target.spriteId;
          Actor.activeNpc = target;
        } else {
          Actor target = GameCanvas.objects[findEntityById(Actor.targetId)];
          Actor.targetId = target.spriteId;
          Actor.activeNpc = target;
        }
        GameHud.setScreen(5);
        return;
      }
      case 184:
        stopAudio();
        return;
      case 186:
        try {
          GameCanvas.pathGrid[GameCanvas.gameState[8]][0] = arg1 % 1000;
          // Arg2 is stored offset by 1000, whereas opcode 107 stores its arg2 raw.
          GameCanvas.pathGrid[GameCanvas.gameState[8]][2] = arg2 + 1000;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][1] = (GameCanvas.spriteBytesS[(arg2 << 4)
              + 2] & 0xff) << 8 | GameCanvas.spriteBytesS[(arg2 << 4) + 2 + 1]
              & 0xff;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][1] *= 5;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][3] = (GameCanvas.spriteBytesS[(arg2 << 4)
              + 6] & 0xff) << 8 | GameCanvas.spriteBytesS[(arg2 << 4) + 6 + 1]
              & 0xff;
          GameCanvas.pathGrid[GameCanvas.gameState[8]][4] = (GameCanvas.spriteBytesS[arg2 << 4] & 0xff) << 8
              | GameCanvas.spriteBytesS[(arg2 << 4) + 1] & 0xff;
          GameCanvas.gameState[8]++;
          return;
        } catch (Exception exception1) {
          return;
        }
      case 155:
        GameCanvas.watchKind = arg1;
        GameCanvas.watchArg = arg2;
        GameCanvas.watchArg2 = arg3;
        if (Actor.activeNpc != null && GameCanvas.objects != null) {
          Actor a1 = GameCanvas.objects[indexOfEntity(Actor.activeNpc)];
          GameCanvas.activeIndex = a1.params[12];
        }
        return;
      case 156:
        GameCanvas.watchKind = -1;
        GameCanvas.watchArg = -1;
        GameCanvas.watchArg2 = -1;
        return;
      case 157: {
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1) {
          GameCanvas.gameData[arg1] |= mask;
          return;
        }
        break;
      }
      case 158: {
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1) {
          GameCanvas.gameData[arg1] &= ~mask;
          return;
        }
        break;
      }
      case 159: {
        int isSet = 0;
        int mask;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1 && (GameCanvas.gameData[arg1] & mask) == mask)
          isSet = 1;
        if (isSet == 1) {
          if (!GameCanvas.flags[1] && !GameCanvas.flags[0]) {
            GameCanvas.flags[0] = false;
            return;
          }
          GameCanvas.flags[0] = true;
          return;
        }
        GameCanvas.flags[0] = false;
        return;
      }
      case 160:
        GameHud.showAnimation((GameCanvas.clipDataA[arg1 * 6] & 0xff) << 8 | GameCanvas.clipDataA[arg1 * 6 + 1] & 0xff,
            (GameCanvas.clipDataA[arg1 * 6 + 2] & 0xff) << 8 | GameCanvas.clipDataA[arg1 * 6 + 2 + 1] & 0xff,
            GameCanvas.clipDataA, GameCanvas.clipTargetA);
        return;
      case 161:
        GameHud.showAnimation((GameCanvas.clipDataB[arg1 * 6] & 0xff) << 8 | GameCanvas.clipDataB[arg1 * 6 + 1] & 0xff,
            (GameCanvas.clipDataB[arg1 * 6 + 2] & 0xff) << 8 | GameCanvas.clipDataB[arg1 * 6 + 2 + 1] & 0xff,
            GameCanvas.clipDataB, GameCanvas.clipTargetB);
        return;
      case 162:
        switch (arg1) {
          case 0:
            GameCanvas.mapE[arg2] = (byte) (GameCanvas.mapE[arg2] + arg3);
            break;
          case 1:
            GameCanvas.mapE[arg2] = (byte) (GameCanvas.mapE[arg2] - arg3);
            break;
          case 2:
            GameCanvas.mapE[arg2] = (byte) (GameCanvas.mapE[arg2] * arg3);
            break;
          case 3:
            GameCanvas.mapE[arg2] = (byte) (GameCanvas.mapE[arg2] / arg3);
            break;
        }
        return;
      case 163: {
        // index of the largest script variable
        int best = -1;
        int bestValue = -1;
        for (int i = 0; i < GameCanvas.mapE.length; i++) {
          if (best == -1 || bestValue < GameCanvas.mapE[i]) {
            bestValue = GameCanvas.mapE[i];
            best = i;
          }
        }
        GameCanvas.gameState[35] = best;
        return;
      }
      case 164: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.params[20] = arg2;
          actor.params[21] = arg3;
          return;
        }
        break;
      }
      case 165:
        if (arg1 == 0) {
          if (GameCanvas.gameData[arg1 + 86] != 127 && GameCanvas.gameData[arg1 + 86] >= 0) {
            GameCanvas.widthTable[arg2] = GameCanvas.gameData[arg1 + 86];
            return;
          }
          GameCanvas.gameData[arg1 + 86] = 127;
          return;
        }
        break;
      case 166: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.setAnimation(arg2);
          if (arg3 == 1) {
            actor.params[16] = actor.params[15];
            actor.params[15] = 6;
            actor.looping = false;
            return;
          }
        }
        break;
      }
      case 167:
        Actor.player.setAnimation(arg1);
        return;
      case 168: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.params[26] = arg2;
          actor.params[27] = 0;
          return;
        }
        break;
      }
      case 169: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.params[24] = arg2;
          actor.params[25] = 0;
          return;
        }
        break;
      }
      case 170: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.params[23] = arg2;
          return;
        }
        break;
      }
      case 171:
        if (arg1 == 1) {
          Actor.primaryOverride = arg2;
          return;
        }
        Actor.primaryEffect = arg2;
        Actor.primaryEffectArg = arg3;
        return;
      case 172:
        if (arg1 == 1) {
          GameCanvas.primaryFx.setAnimation(arg2);
          return;
        }
        GameCanvas.secondaryFx.setAnimation(arg2);
        return;
      case 173:
        if (arg1 == 1) {
          Actor.secondaryOverride = arg2;
          return;
        }
        Actor.secondaryEffect = arg2;
        Actor.secondaryEffectArg = arg3;
        return;
      case 175: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.behavior = arg2;
          return;
        }
        break;
      }
      case 176: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.setPosX(Actor.player.posX);
          actor.setPosY(Actor.player.posY);
          return;
        }
        break;
      }
      case 177: {
        Actor actor = findRoomById(arg1);
        if (actor != null) {
          actor.attachment.setAnimation(arg2);
          return;
        }
        break;
      }
      case 178:
        return;
      case 179:
        GameCanvas.scrollStepX = 1;
        GameCanvas.scrollStepY = 1;
        GameCanvas.scrollSpeed = 1;
        GameCanvas.scrollOffsetX = 0;
        GameCanvas.scrollOffsetY = 0;
        updateCamera();
        return;
      case 180:
        GameCanvas.timer = arg1;
        return;
      case 181:
        switch (arg2) {
          case 0:
            GameCanvas.transitionFrame = 0;
            break;
        }
        switch (arg1) {
          case 0:
            switch (arg3) {
              case 0:
                GameCanvas.transitionType = 0;
                return;
              case 1:
                GameCanvas.transitionType = 3;
                GameCanvas.transitionSteps = 10;
                GameCanvas.transitionRemaining = 10;
                return;
              case 2:
                GameCanvas.transitionType = 5;
                GameCanvas.transitionSteps = 4;
                GameCanvas.transitionRemaining = 4;
                return;
              case 3:
                GameCanvas.transitionType = 7;
                return;
              case 4:
                GameCanvas.screenDarkened = true;
                return;
              case 5:
                GameCanvas.transitionType = 12;
                GameCanvas.transitionSteps = 5;
                GameCanvas.transitionRemaining = 5;
                return;
              default:
                return;
            }
          case 1:
            switch (arg3) {
              case 0:
                GameCanvas.transitionType = 1;
                return;
              case 1:
                GameCanvas.transitionType = 4;
                GameCanvas.transitionSteps = 10;
                GameCanvas.transitionRemaining = 10;
                return;
              case 2:
                GameCanvas.transitionType = 6;
                GameCanvas.transitionSteps = 4;
                GameCanvas.transitionRemaining = 4;
                return;
              case 3:
                GameCanvas.transitionType = 8;
                return;
              case 4:
                GameCanvas.screenDarkened = false;
                return;
              case 5:
                GameCanvas.transitionType = 13;
                GameCanvas.transitionSteps = 5;
                GameCanvas.transitionRemaining = 5;
                return;
              default:
                return;
            }
          case 2:
            GameCanvas.transitionType = 11;
            GameCanvas.transitionSteps = 10;
            GameCanvas.transitionRemaining = 10;
            GameCanvas.transitionColor = arg3;
            return;
          default:
            return;
        }
      case 182: {
        int row = arg1;
        // the last byte of the table is the offset of its record area
        byte base = GameCanvas.battleTable[GameCanvas.battleTable.length - 1];
        int maxLevel = 1;
        // A row's level count is the gap between its start index and the next row's start index.
        // The last row has no successor and gets 1.
        if (row < GameCanvas.battleTable[GameCanvas.battleTable.length - 1] - 1)
          maxLevel = (GameCanvas.battleTable[row + 1] & 0xff) - (GameCanvas.battleTable[row] & 0xff);
        byte level;
        if (GameCanvas.hintIndices[1] > -1 && row > -1) {
          // The per-row use count saturates at maxLevel, so repeated use stops at the highest
          // record. Without a valid hintIndices[1] or row, level 1 is used.
          GameCanvas.battleCounts[GameCanvas.hintIndices[1]][row]++;
          if (GameCanvas.battleCounts[GameCanvas.hintIndices[1]][row] >= maxLevel)
            GameCanvas.battleCounts[GameCanvas.hintIndices[1]][row] = (byte) maxLevel;
          level = GameCanvas.battleCounts[GameCanvas.hintIndices[1]][row];
        } else {
          level = 1;
        }
        // The last table byte gives the start of the 10-byte records, and byte `row` gives the
        // first record of that row. For example, base 40, start 3 and level 2 give 40 + (3 + 1) *
        // 10 = 80.
        int offset = base + ((GameCanvas.battleTable[row] & 0xff) + (level - 1)) * 10;
        Actor.primaryEffect = GameCanvas.battleTable[offset];
        Actor.primaryEffectArg = GameCanvas.battleTable[offset + 1];
        GameCanvas.primaryFx.setAnimation(GameCanvas.battleTable[offset + 2]);
        Actor.secondaryOverride = GameCanvas.battleTable[offset + 3];
        GameCanvas.secondaryFx.setAnimation(GameCanvas.battleTable[offset + 4]);
        Actor.activeNpc.params[34] = 3;
        Actor.secondaryEffect = GameCanvas.battleTable[offset + 5];
        Actor.secondaryEffectArg = GameCanvas.battleTable[offset + 6];
        // Byte 7 of the record is fed through opcode 135 as an add to the 9999 record, clamped to
        // -100..100.
        dispatch(135, 0, 9999, GameCanvas.battleTable[offset + 7], -1);
        Actor.effectExtra = GameCanvas.battleTable[offset + 9];
        if (GameCanvas.gameState[36] <= 0)
          GameCanvas.gameState[36] = 35;
        return;
      }
      case 183:
        applyEvent(arg1);
        return;
      case 187: {
        Actor a1 = findRoomById(arg1);
        if (a1 != null) {
          a1.params[31] = arg2;
          return;
        }
        break;
      }
      case 188:
        GameCanvas.waitValue = arg1;
        return;
      case 189: {
        Actor a9 = findRoomById(arg1);
        if (a9 != null) {
          switch (arg2) {
            case 0:
              GameCanvas.gameData[150 + a9.params[12] * 19 + 14] +=
                  (byte) arg3;
              break;
            case 1:
              GameCanvas.gameData[150 + a9.params[12] * 19 + 14] -=
                  (byte) arg3;
              break;
            case 2:
              GameCanvas.gameData[150 + a9.params[12] * 19 + 14] *=
                  (byte) arg3;
              break;
            case 3:
              GameCanvas.gameData[150 + a9.params[12] * 19 + 14] =
                  (byte) (GameCanvas.gameData[150 + a9.params[12] * 19 + 14] / arg3);
              break;
          }
          return;
        }
        break;
      }
      case 190: {
        Actor a10 = findRoomById(arg1);
        GameCanvas.gameData[150 + a10.params[12] * 19 + 14] = (byte) arg2;
        return;
      }
      case 191: {
        Actor a11 = findRoomById(arg1);
        if (a11 != null) {
          a11.params[11] = -1;
          a11.params[13] = -1;
          return;
        }
        break;
      }
      case 192: {
        int i2 = GameHud.hasChangedStats();
        // Changes are reported only for the first four stats. The flags are cleared before and
        // after the update.
        GameCanvas.statChanged[0] = 0;
        GameCanvas.statChanged[1] = 0;
        GameCanvas.statChanged[2] = 0;
        GameCanvas.statChanged[3] = 0;
        if (i2 == 1) {
          for (int j2 = 0; j2 < 12; j2++) {
            if (GameCanvas.gameData[j2 + 34] > 100)
              GameCanvas.gameData[j2 + 34] = 100;
            else if (GameCanvas.gameData[j2 + 34] < 0)
              GameCanvas.gameData[j2 + 34] = 0;
            if (GameCanvas.gameState[j2 + 18] != GameCanvas.gameData[j2 + 34]) {
              if (j2 < 4)
                GameCanvas.statChanged[j2] = 1;
              GameCanvas.gameState[j2 + 18] = GameCanvas.gameData[j2 + 34];
            }
          }

          GameCanvas.pendingText = "";
          if ("" != "")
            GameHud.handlePendingText();
          GameCanvas.statChanged[0] = 0;
          GameCanvas.statChanged[1] = 0;
          GameCanvas.statChanged[2] = 0;
          GameCanvas.statChanged[3] = 0;
          return;
        }
        break;
      }
      case 193:
        GameHud.setScreen(11);
        return;
      case 194:
        return;
      case 195:
        // The list is released before reallocation, and the count restarts at 0.
        GameCanvas.sfxIndices = null;
        System.gc();
        GameCanvas.sfxIndices = new int[arg1];
        GameCanvas.sfxCount = 0;
        return;
      case 196:
        // A full list ignores further entries instead of growing.
        if (GameCanvas.sfxCount < GameCanvas.sfxIndices.length) {
          GameCanvas.sfxIndices[GameCanvas.sfxCount] = arg1;
          GameCanvas.sfxCount++;
          return;
        }
        break;
      case 197: {
        // The sign bit is cleared before the modulo so that the index is never negative. SfxCount
        // must be above zero, or the division throws.
        int k2 = (GameCanvas.random.nextInt() & 0x7fffffff) % GameCanvas.sfxCount;
        dispatch(100, 0, GameCanvas.sfxIndices[k2], -1, -1);
        return;
      }
      case 198: {
        switch (arg1) {
          case 0:
            GameCanvas.rowCounts[1] = GameCanvas.gameData[1505];
            GameCanvas.rowCounts[2] = GameCanvas.gameData[1507];
            break;

          case 1:
          case 2:
          case 3:
          case 4:
            GameCanvas.rowCounts[1] = GameCanvas.grid[arg1][1];
            GameCanvas.rowCounts[2] = GameCanvas.grid[arg1][3];
            break;

          default:
            GameCanvas.rowCounts[1] = GameCanvas.inputBuffer[1];
            GameCanvas.rowCounts[2] = GameCanvas.inputBuffer[2];
            break;
        }
        GameCanvas.gameData[97] = (byte) arg1;
        if (arg1 == 0) {
          Actor.player.params[4] = GameCanvas.gameData[4] = GameCanvas.gameData[92];
          Actor.player.params[6] = GameCanvas.gameData[6] = GameCanvas.gameData[94];
          Actor.player.params[5] = GameCanvas.gameData[5] = GameCanvas.gameData[93];
          Actor.player.params[7] = GameCanvas.gameData[7] = GameCanvas.gameData[95];
        } else {
          GameCanvas.gameData[92] = GameCanvas.gameData[4];
          GameCanvas.gameData[93] = GameCanvas.gameData[5];
          GameCanvas.gameData[94] = GameCanvas.gameData[6];
          GameCanvas.gameData[95] = GameCanvas.gameData[7];
          Actor.player.params[5] = GameCanvas.gameData[5] = (byte) GameCanvas.rowCounts[1];
          Actor.player.params[7] = GameCanvas.gameData[7] = (byte) GameCanvas.rowCounts[2];
        }
        Actor.player.params[2] = GameCanvas.gameData[2];
        Actor.player.params[3] = GameCanvas.gameData[3];
        Actor.player.params[4] = GameCanvas.gameData[4];
        Actor.player.params[5] = GameCanvas.gameData[5];
        Actor.player.params[6] = GameCanvas.gameData[6];
        Actor.player.params[7] = GameCanvas.gameData[7];
        Actor.player.params[9] = GameCanvas.gameData[9];
        for (int l2 = 36; l2 < 110; l2++)
          if (Actor.sprites[l2] != null)
            Actor.sprites[l2].update();

        System.gc();
        renderTile((GameCanvas.gameData[0] == 0 ? 36 : 60) + GameCanvas.gameData[2], GameCanvas.gameData[3] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 42 : 65) + (GameCanvas.gameData[0] == 0 ? GameCanvas.tileOffsetsA[GameCanvas.gameData[4] << 1] : tileOffsetsB[GameCanvas.gameData[4] << 1]), GameCanvas.gameData[5] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 48 : 70) + (GameCanvas.gameData[0] == 0 ? GameCanvas.tileOffsetsA[(GameCanvas.gameData[4] << 1) + 1] : tileOffsetsB[(GameCanvas.gameData[4] << 1) + 1]), GameCanvas.gameData[5] + (GameCanvas.gameData[1] << 4));
        renderTile((GameCanvas.gameData[0] == 0 ? 54 : 75) + GameCanvas.gameData[6], GameCanvas.gameData[7] + (GameCanvas.gameData[1] << 4));
        closeStream();
        Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
        GameCanvas.previewParams = Actor.player.params;
        GameCanvas.previewMode = true;
        sprite.paintFrame(GameCanvas.canvasGraphics, 0, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 1, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 2, 720, 0);
        sprite.paintFrame(GameCanvas.canvasGraphics, 3, 720, 0);
        GameCanvas.previewMode = false;
        return;
      }
      case 199:
        if (arg1 >= 0) {
          int j3 = -1;
          // The last matching zone wins.
          for (int k3 = 0; k3 < Actor.zoneLeft.length; k3++)
            if (Actor.zoneIds[k3] == arg1)
              j3 = k3;

          if (j3 != -1) {
            GameCanvas.currentMusic = j3;
            setCamera(-1 * Actor.zoneLeft[j3], -1 * Actor.zoneTop[j3] + 384);
            return;
          }
        }
        break;
      case 200:
        if (arg1 == 0) {
          dispatch(
              152,
              300 + GameCanvas.gameData[44] * 3 + GameCanvas.gameData[40] * 3,
              -1,
              -1,
              -1);
          return;
        }
        if (arg1 == 1) {
          dispatch(152, 500 + 5 * GameCanvas.gameData[39] + 2 * GameCanvas.gameData[38], -1, -1, -1);
          return;
        }
        break;
      case 201: {
        Actor a = findRoomById(arg1);
        if (a != null) {
          // Arguments are scaled by 16 to match the position units.
          a.posX = arg2 << 4;
          a.posY = arg3 << 4;
          return;
        }
        break;
      }
      case 202:
        GameHud.setScreen(20);
        return;
      case 214:
        if (arg1 < 1)
          return;
        GameCanvas.gameState[50] = 20;
        GameCanvas.gameData[110] = (byte) (arg1 - 1);
        return;
      case 203:
        if (GameCanvas.gameData[87] != 127 && GameCanvas.gameData[87] != 0 && GameCanvas.gameData[87] != 5 && GameCanvas.gameData[87] != 6) {
          GameCanvas.widthTable[arg1] = GameCanvas.gameData[87];
          return;
        }
        if (GameCanvas.gameData[88] != 127 && GameCanvas.gameData[88] != 0) {
          GameCanvas.widthTable[arg1] = GameCanvas.gameData[88];
          return;
        }
        break;
      case 204: {
        int isSet = 0;
        int mask = 0;
        if (arg2 <= 8 && arg2 >= 1)
          mask = 1 << arg2 - 1;
        else
          mask = -1;
        if (mask != -1 && (GameCanvas.gameData[arg1] & mask) == mask)
          isSet = 1;
        if (isSet == 0) {
          if (GameCanvas.flags[1] || GameCanvas.flags[0]) {
            GameCanvas.flags[0] = true;
            break;
          }
          GameCanvas.flags[0] = false;
          break;
        } else {
          GameCanvas.flags[0] = false;
        }
        break;
      }
      case 205:
        GameCanvas.playerStateAlt = arg1;
        break;
      case 206:
        // Soul is clamped to 0..9999.
        GameCanvas.soul += arg1;
        if (GameCanvas.soul < 0)
          GameCanvas.soul = 0;
        else if (GameCanvas.soul > 9999)
          GameCanvas.soul = 9999;
        break;
      case 208:
        // 86,400,000 is the number of milliseconds in a day. Each side is compared as a whole
        // count of days plus a millisecond remainder.
        if (GameCanvas.level * 86400000 + GameCanvas.health > GameCanvas.wisdom * 86400000 + GameCanvas.strength) {
          GameCanvas.flags[0] = true;
          GameCanvas.gameData[70] = 3;
        } else {
          GameCanvas.flags[0] = false;
          GameCanvas.gameData[70] = 4;
        }
        break;
      case 209:
        Actor.player.posX = arg1 << 4;
        Actor.player.posY = arg2 << 4;
        break;
      case 210:
        GameCanvas.gameState[41] = arg1;
        GameCanvas.gameState[42] = arg2;
        GameCanvas.gameState[43] = arg3;
        GameCanvas.gameState[49] = 1;
        MenuRenderer.updateActionFlag(false);
        if (GameCanvas.coinFlag == 1) {
          GameCanvas.gameState[43] = 110;
          GameCanvas.gameState[41] = -1;
          GameCanvas.gameState[42] = 27;
          GameCanvas.flags[10] = true;
          GameHud.setScreen(11);
        }
        GameCanvas.coinFlag = 0;
        return;
      case 212:
        return;
      case 213:
        return;
      case 215:
        // Each arg1 sets its own bit, so the bits accumulate across calls.
        GameCanvas.gameOver |= 1 << arg1;
        if (GameCanvas.gameData[78] == 1)
          saveGame();
        GameCanvas.gameState[43] = arg1 + 88;
        GameCanvas.gameState[41] = -1;
        GameCanvas.gameState[42] = 1;
        GameCanvas.gameState[49] = 1;
        GameCanvas.flags[10] = true;
        dispatch(193, -1, -1, -1, -1);
        return;
      case 216:
        switch (arg1) {
          case -2:
            if (GameCanvas.pendingActor != null && !GameCanvas.pendingActor.highlighted) {
              GameCanvas.pendingActor.highlighted = true;
              return;
            }
            break;
          case -1:
            if (GameCanvas.pendingActor != null) {
              GameCanvas.pendingActor.highlighted = false;
              return;
            }
            break;
          default:
            GameCanvas.gameData[2161] = (byte) arg1;
            GameHud.loadSelectedTarget();
            break;
        }
        return;
      case 217: {
        Actor a2 = findRoomById(arg1);
        Actor a3 = findRoomById(arg2);
        a2.params[32] = arg2;
        a3.params[32] = arg1;
        return;
      }
      case 219:
        if (GameCanvas.gameData[78] == 1)
          saveGame();
        break;
      case 220:
        GameHud.setUnlockBit(arg1);
        break;
      case 221:
        if (arg1 == 0) {
          GameCanvas.gameData[112] = 0;
        } else {
          GameCanvas.gameData[112] = 1;
          return;
        }
        break;
      case 222:
        GameCanvas.gameData[68] = GameCanvas.gameData[150 + GameCanvas.gameData[66] * 19 + 17];
        GameCanvas.gameData[68]++;
        GameCanvas.gameData[150 + GameCanvas.gameData[66] * 19 + 17] = GameCanvas.gameData[68];
        return;
      case 223:
        GameCanvas.keyUp = GameCanvas.gameData[97];
        GameCanvas.rowCounts[1] = GameCanvas.gameData[5];
        GameCanvas.rowCounts[2] = GameCanvas.gameData[7];
        GameCanvas.playerStateMode = 1;
        GameCanvas.turnPhase = 1;
        GameCanvas.turnNumber = 1;
        GameCanvas.lastKey = 0;
        GameCanvas.counters[1] = 0;
        GameCanvas.cellTable = new int[3];
        GameCanvas.order = new int[5];
        Actor.built = new boolean[110];
        GameCanvas.slotVisible = new boolean[110];
        for (int i4 = 30; i4 < 110; i4++)
          if (Actor.sprites[i4] != null)
            GameCanvas.slotVisible[i4] = true;

        for (int j4 = 0; j4 < 10; j4++)
          GameCanvas.inputBuffer[j4 + 0] = GameCanvas.outputBuffer[j4 + 0] = GameCanvas.gameData[j4 + 0];

        MenuRenderer.applyPlayerState(0, GameCanvas.inputBuffer);
        if (GameCanvas.leftSprite == null)
          GameCanvas.leftSprite = buildSprite(134, 1, false);
        if (GameCanvas.atlas == null)
          GameCanvas.atlas = buildSprite(135, 65535, false);
        if (GameCanvas.centerSprite == null)
          GameCanvas.centerSprite = buildSprite(136, 31, false);
        GameCanvas.turn = 1;
        GameCanvas.dirty = false;
        for (int k4 = 0; k4 < 6; k4++)
          MenuRenderer.setFlagBit(2, k4, true);

        for (int l4 = 0; l4 < 15; l4++)
          MenuRenderer.setFlagBit(4, l4, true);

        for (int i5 = 0; i5 < 6; i5++)
          MenuRenderer.setFlagBit(6, i5, true);

        for (int j5 = 0; j5 < 4; j5++)
          MenuRenderer.setFlagBit(8, j5, true);

        GameCanvas.enabled[0] = true;
        // Bits 0 to 3 of gameData[98] enable entries 1 to 4. Entry 0 is always enabled.
        if ((GameCanvas.gameData[98] & 1) == 1)
          GameCanvas.enabled[1] = true;
        else
          GameCanvas.enabled[1] = false;
        if ((GameCanvas.gameData[98] & 2) == 2)
          GameCanvas.enabled[2] = true;
        else
          GameCanvas.enabled[2] = false;
        if ((GameCanvas.gameData[98] & 4) == 4)
          GameCanvas.enabled[3] = true;
        else
          GameCanvas.enabled[3] = false;
        if ((GameCanvas.gameData[98] & 8) == 8)
          GameCanvas.enabled[4] = true;
        else
          GameCanvas.enabled[4] = false;
        // The mask sizes depend on gameData[0] and must cover every grid value that is indexed
        // below.
        GameCanvas.maskA = new boolean[GameCanvas.gameData[0] != 0 ? 15 : 16];
        GameCanvas.maskB = new boolean[GameCanvas.gameData[0] != 0 ? 5 : 6];
        for (int k5 = 0; k5 < 5; k5++)
          if (GameCanvas.enabled[k5]) {
            GameCanvas.maskA[GameCanvas.grid[k5][0]] = true;
            GameCanvas.maskB[GameCanvas.grid[k5][2]] = true;
          }

        GameHud.setScreen(24);
        return;
      case 224: {
        Actor a4 = findRoomById(arg1);
        if (a4 != null) {
          a4.vDir = arg3;
          a4.hDir = arg2;
          return;
        }
        break;
      }
      case 225:
        GameHud.setFlag(arg1, 2, 2, 1);
        return;
      case 226: {
        Actor a5 = findRoomById(arg1);
        if (a5 != null) {
          // Same non-negative random as opcode 197. The result lies in arg2 .. arg2 + arg3 - 1,
          // and arg3 must not be zero.
          a5.params[26] = arg2 + (GameCanvas.random.nextInt() & 0x7fffffff) % arg3;
          a5.params[27] = 0;
          return;
        }
        break;
      }
      case 238:
        needsRedraw = true;
        pauseTimer = 10;
        return;
      case 239:
        needsRedraw = false;
        pauseTimer = 0;
        return;
    }
  }
}
