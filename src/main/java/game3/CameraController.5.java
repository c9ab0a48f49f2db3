package game3;

// Camera logic: choosing the zone to follow, clamping the view to gates and
// screen bounds, and snapping to a target.
public final class CameraController extends GameCanvas {

  /**
   * Writes the camera offset directly and clears every pending camera request (snap, follow,
   * scroll override, reset), so any request raised before this call is dropped.
   */
  private static void setCamera(final int offsetXValue, final int offsetYValue) {
    GameCanvas.offsetX = offsetXValue;
    GameCanvas.offsetY = offsetYValue;
    GameCanvas.pendingSnap = 0;
    GameCanvas.followRequest = 0;
    GameCanvas.scrollOverride = 0;
    GameCanvas.pendingReset = 0;
  }

  /**
   * In states 2 and 3 the camera stays put unless a reset is pending. Otherwise it picks a target,
   * clamps it to the anchor's gate and applies it.
   */
  static void updateCamera() {
    if (
      (GameCanvas.gameState[0] == 2 ||
      GameCanvas.gameState[0] == 3) &&
      GameCanvas.pendingReset == 0
    ) {
      return;
    }
    GameCanvas.pendingReset = 0;
    if (GameCanvas.needsRedraw) {
      if (GameCanvas.shakeTimer > 0) {
        // Alternates the shake direction and shrinks it each frame. A timer of 4 adds 32, then a
        // timer of 3 adds -32, then 2 adds 16, then 1 adds -16.
        GameCanvas.targetX += (GameCanvas.shakeTimer % 2 == 0
            ? GameCanvas.shakeTimer << 3
            : -(GameCanvas.shakeTimer + 1 << 3));
        GameCanvas.shakeTimer--;
      } else {
        // A timer of zero is reloaded to 10 here, so the shake restarts on the next redraw frame.
        GameCanvas.shakeTimer = 10;
      }
    }
    // Lowest allowed offset, in units of 1/16 pixel (<< 4). With isoOriginX 400 and screenWidth
    // 240, minX is -(160 << 4) = -2560, so the view can scroll at most that far left.
    final int minX = -(GameCanvas.isoOriginX - GameCanvas.screenWidth << 4);
    final int minY = -(
    GameCanvas.isoOriginY -
    GameCanvas.viewHeight -
    GameCanvas.margin << 4);
    if (GameCanvas.followRequest == 1 && GameCanvas.gameState[0] != 1) {
      if (Actor.zoneCount >= 1) {
        // Pick the nearest zone containing the player, preferring flag 0, then 1, then 2.
        int bestZero = -1;
        int bestZeroDist = -1;
        for (int zi = 0; zi < Actor.zoneCount; ++zi) {
          final int dist = GameHud.distanceSquared(
              Actor.zoneCenterX[zi],
              Actor.zoneCenterY[zi],
              Actor.player.posX,
              Actor.player.posY);
          final int zoneFlag = Actor.zoneFlags[zi];
          // Keeps zone zi only if it has flag 0, holds the player inside a 3840 by 4352 box from
          // its top-left corner, and is nearer than the best found so far. bestZero then equals
          // zi, which records the distance.
          if ((bestZero = (bestZero != -1 && dist >= bestZeroDist)
              || zoneFlag != 0
              || Actor.zoneLeft[zi] + 3840 < Actor.player.posX
              || Actor.zoneLeft[zi] > Actor.player.posX
              || Actor.zoneTop[zi] + 4352 < Actor.player.posY
              || Actor.zoneTop[zi] > Actor.player.posY ? bestZero : zi)
              == zi) {
            bestZeroDist = dist;
          }
        }
        int chosen = bestZero;
        // No flag-0 zone holds the player, so the search is repeated for flag 1, and after that
        // for flag 2.
        if (bestZero == -1) {
          int bestOne = -1;
          int bestOneDist = -1;
          for (int zj = 0; zj < Actor.zoneCount; ++zj) {
            final int dist = GameHud.distanceSquared(
                Actor.zoneCenterX[zj],
                Actor.zoneCenterY[zj],
                Actor.player.posX,
                Actor.player.posY);
            final int zoneFlag = Actor.zoneFlags[zj];
            if ((bestOne = (bestOne != -1 && dist >= bestOneDist)
                || zoneFlag != 1
                || Actor.zoneLeft[zj] + 3840 < Actor.player.posX
                || Actor.zoneLeft[zj] > Actor.player.posX
                || Actor.zoneTop[zj] + 4352 < Actor.player.posY
                || Actor.zoneTop[zj] > Actor.player.posY ? bestOne : zj)
                == zj) {
              bestOneDist = dist;
            }
          }
          chosen = bestOne;
          if (bestOne == -1) {
            int bestTwo = -1;
            int bestTwoDist = -1;
            for (int zk = 0; zk < Actor.zoneCount; ++zk) {
              final int dist = GameHud.distanceSquared(
                  Actor.zoneCenterX[zk],
                  Actor.zoneCenterY[zk],
                  Actor.player.posX,
                  Actor.player.posY);
              final int zoneFlag = Actor.zoneFlags[zk];
              if ((bestTwo = (bestTwo != -1 && dist >= bestTwoDist)
                  || zoneFlag != 2
                  || Actor.zoneLeft[zk] + 3840 < Actor.player.posX
                  || Actor.zoneLeft[zk] > Actor.player.posX
                  || Actor.zoneTop[zk] + 4352 < Actor.player.posY
                  || Actor.zoneTop[zk] > Actor.player.posY ? bestTwo : zk)
                  == zk) {
                bestTwoDist = dist;
              }
            }
            chosen = bestTwo;
          }
        }
        // The chosen zone index goes into currentMusic, with -1 meaning no zone. The same value
        // later decides whether pending scroll speed is applied.
        GameCanvas.currentMusic = chosen;
        if (GameCanvas.currentMusic != -1) {
          final int currentMusic = (-1 * Actor.zoneLeft[GameCanvas.currentMusic]);
          GameCanvas.targetX = currentMusic;
          GameCanvas.targetY = (-1 * Actor.zoneTop[GameCanvas.currentMusic]);
          int targetY = GameCanvas.targetY;
          // A zone target sits 384 below the zone's top edge.
          GameCanvas.targetY = (targetY += 384);
        } else {
          snapToTarget(Actor.player);
        }
      } else {
        snapToTarget(Actor.player);
      }
      // Pending scroll speed is added only when following the player rather than a zone, and it is
      // used once, then cleared.
      if (GameCanvas.currentMusic == -1) {
        GameCanvas.targetX += GameCanvas.scrollSpeedX;
        GameCanvas.targetY += GameCanvas.scrollSpeedY;
        GameCanvas.scrollSpeedX = (GameCanvas.scrollSpeedY = 0);
      }
    }
    GameCanvas.followRequest = 0;
    // scrollOverride is set here, so the target set below is always applied through setCamera.
    // setCamera clears the flag again.
    GameCanvas.scrollOverride = 1;
    if (
      (GameCanvas.gameState[0] == 0 ||
      GameCanvas.gameState[0] == 4 ||
      GameCanvas.gameState[0] == 5)
      && GameCanvas.anchor >= 0
    ) {
      // Gate bounds are stored as positive coordinates and offsets are their negation, so an upper
      // bound on the offset comes from gateLeft and gateTop.
      if (GameCanvas.targetX > -Actor.gateLeft[GameCanvas.anchor]) {
        GameCanvas.targetX = -Actor.gateLeft[GameCanvas.anchor];
      }
      if (GameCanvas.targetX < -Actor.gateRight[GameCanvas.anchor]) {
        GameCanvas.targetX = -Actor.gateRight[GameCanvas.anchor];
      }
      if (GameCanvas.targetY > -Actor.gateTop[GameCanvas.anchor]) {
        GameCanvas.targetY = -Actor.gateTop[GameCanvas.anchor];
      }
      if (GameCanvas.targetY < -Actor.gateBottom[GameCanvas.anchor]) {
        GameCanvas.targetY = -Actor.gateBottom[GameCanvas.anchor];
      }
    }
    // These bounds clamp the current offset, not the target, and setCamera then overwrites that
    // offset when the override is set.
    if (GameCanvas.offsetX > 0) {
      GameCanvas.offsetX = 0;
    }
    if (GameCanvas.offsetX < minX) {
      GameCanvas.offsetX = minX;
    }
    if (GameCanvas.offsetY < minY) {
      GameCanvas.offsetY = minY;
    }
    if (GameCanvas.scrollOverride == 1) {
      setCamera(GameCanvas.targetX, GameCanvas.targetY);
    }
    // Treats the camera as arrived when it is within one unit of the target on each axis.
    if ((GameCanvas.offsetX + 1 == GameCanvas.targetX
        || GameCanvas.offsetX == GameCanvas.targetX)
        && (GameCanvas.offsetY + 1 == GameCanvas.targetY
            || GameCanvas.offsetY == GameCanvas.targetY)) {
      GameCanvas.scrollOverride = 0;
    }
    if (GameCanvas.pendingSnap == 1) {
      setCamera(GameCanvas.targetX, GameCanvas.targetY);
    }
  }

  private static void snapToTarget(final Actor target) {
    if (target != null) {
      // Centres the target on screen. The vertical centre is lowered by one cellHeight.
      GameCanvas.offsetX = (-target.posX + (
      GameCanvas.screenWidth / 2 << 4));
      GameCanvas.offsetY = (-target.posY + (
      GameCanvas.viewHeight / 2 + GameCanvas.cellHeight << 4));
      final int minX = -(GameCanvas.isoOriginX - GameCanvas.screenWidth << 4);
      final int minY = -(
      GameCanvas.isoOriginY -
      GameCanvas.viewHeight -
      GameCanvas.margin << 4);
      if (
        (GameCanvas.gameState[0] == 0 ||
        GameCanvas.gameState[0] == 4 ||
        GameCanvas.gameState[0] == 5)
        && GameCanvas.anchor >= 0
      ) {
        if (GameCanvas.offsetX > -Actor.gateLeft[GameCanvas.anchor]) {
          GameCanvas.offsetX = -Actor.gateLeft[GameCanvas.anchor];
        }
        if (GameCanvas.offsetX < -Actor.gateRight[GameCanvas.anchor]) {
          GameCanvas.offsetX = -Actor.gateRight[GameCanvas.anchor];
        }
        if (GameCanvas.offsetY > -Actor.gateTop[GameCanvas.anchor]) {
          GameCanvas.offsetY = -Actor.gateTop[GameCanvas.anchor];
        }
        if (GameCanvas.offsetY < -Actor.gateBottom[GameCanvas.anchor]) {
          GameCanvas.offsetY = -Actor.gateBottom[GameCanvas.anchor];
        }
      }
      if (GameCanvas.offsetX > 0) {
        GameCanvas.offsetX = 0;
      }
      if (GameCanvas.offsetX < minX) {
        GameCanvas.offsetX = minX;
      }
      if (GameCanvas.offsetY < minY) {
        GameCanvas.offsetY = minY;
      }
      // The target matches the clamped offset, so the next update keeps the camera where it is.
      GameCanvas.targetX = GameCanvas.offsetX;
      GameCanvas.targetY = GameCanvas.offsetY;
    }
  }
}
