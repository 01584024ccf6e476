/**
 * Player movement physics, tile collision, and animation selection.
 */
public final class PlayerPhysics {

    static void stepMotion(GameObject obj) {
        int edge = GameCanvas.keyEdge;

        // Keys in mask 0x4020 take priority over all movement for this frame.
        if ((edge & 0x4020) != 0) {
            obj.heroAttack();
            return;
        }

        if (isClimbKey(edge, (obj.flags & 1) != 0)) {
            obj.startClimbOrJump();
        } else {
            obj.setSequence(1);
            if (!obj.handleWall()) {
                if (!obj.update(obj.isSequenceDone())) {
                    if (!GameObject.wantsRun((obj.flags & 1) != 0)) {
                        obj.setSequence(0);
                        obj.state = 1;
                    }
                }
            }
        }
    }

    static void resolveTileCollision(GameObject obj) {
        // Clears the freeze flag (0x20000000) every frame; it is set again only on a fire cell this
        // frame.
        obj.flags &= 0xdfffffff;
        if (obj.sequence != 11) {
            obj.setSequence(16);
        }

        // Apply gravity
        int vy = obj.data[4];
        // Position moves by the old velocity plus 256 (1/16 tile) before the velocity grows
        // by 512; velocity is capped at 3072, so one frame never falls more than 3328 units.
        obj.posY += vy + 256;
        vy += 512;
        if (vy > 3072) vy = 3072;
        obj.data[4] = vy;

        // Positions are fixed-point with 4096 units per tile, so >>12 gives the tile index; adding
        // 2048 (half a tile) samples the column under the object's centre.
        int tileX = (obj.posX + 2048) >> 12;
        int tileY = obj.posY >> 12;

        // Fell off map bottom
        if (tileY - 3 >= GameCanvas.mapHeight) {
            obj.health = 0;
            obj.setSequence(11);
            obj.state = 2;
            return;
        }

        boolean solidLeft = obj.isFloorCell(GameObject.tileAt(tileX - 1, tileY));
        boolean solidRight = obj.isFloorCell(GameObject.tileAt(tileX, tileY));

        // Floor collision
        if (solidLeft && solidRight) {
            obj.snapToFloor();
            if (obj.health <= 0) {
                obj.state = 2;
            } else {
                obj.checkDamage();
            }
            return;
        }

        // Fire cell (4): centre on it and freeze the sprite
        if (!GameCanvas.cameraLock && obj.health > 0) {
            // The right-hand column is tried first, so when both columns are fire the object
            // snaps to tileX*4096+2048.
            if (obj.isFire(GameObject.tileAt(tileX, tileY))) {
                obj.posX = (tileX << 12) + 2048;
                obj.flags |= 0x20000000;
                return;
            }
            if (obj.isFire(GameObject.tileAt(tileX - 1, tileY))) {
                obj.posX = (tileX << 12) - 2048;
                obj.flags |= 0x20000000;
                return;
            }
        }

        // Blocking cells push the object out
        boolean wallLeft = GameObject.isSolidCell(GameObject.tileAt(tileX - 1, tileY));
        boolean wallRight = GameObject.isSolidCell(GameObject.tileAt(tileX, tileY));

        // Both checks can fire, in which case tileX returns to its original value but posX is
        // still snapped to a whole tile.
        if (wallLeft) {
            tileX++;
            obj.posX = tileX << 12;
        }
        if (wallRight) {
            tileX--;
            obj.posX = tileX << 12;
        }

        if (obj.health <= 0) return;

        // Ledge search: a clear 2x2 box within a column of the current one
        int ledgeOffset = 999;
        if ((obj.flags & 1) != 0) {
            if (GameObject.isClearBox(tileX - 1, tileX, tileY - 2, tileY - 3)) {
                ledgeOffset = 1;
            } else if (GameObject.isClearBox(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                ledgeOffset = 0;
            } else if (GameObject.isClearBox(tileX - 3, tileX - 2, tileY - 2, tileY - 3)) {
                ledgeOffset = -1;
            }
        } else {
            if (GameObject.isClearBox(tileX, tileX - 1, tileY - 2, tileY - 3)) {
                ledgeOffset = -1;
            } else if (GameObject.isClearBox(tileX + 1, tileX, tileY - 2, tileY - 3)) {
                ledgeOffset = 0;
            } else if (GameObject.isClearBox(tileX + 2, tileX + 1, tileY - 2, tileY - 3)) {
                ledgeOffset = 1;
            }
        }

        // Catch the ledge
        if (ledgeOffset != 999) {
            if ((obj.flags & 1) == 0) {
                // Facing right
                if (GameObject.tileAt(tileX + ledgeOffset + 1, tileY - 1) == 8
                        && GameObject.tileAt(tileX + ledgeOffset + 1, tileY) == 8) {
                    obj.onLadderTop = true;
                } else {
                    obj.onLadderTop = false;
                }
                if (GameObject.tileAt(tileX + ledgeOffset + 1, tileY - 4) == 8) {
                    obj.onLedge = false;
                } else {
                    obj.onLedge = true;
                }
            } else {
                // Facing left
                if (GameObject.tileAt(tileX + ledgeOffset - 2, tileY - 1) == 8
                        && GameObject.tileAt(tileX + ledgeOffset - 2, tileY) == 8) {
                    obj.onLadderTop = true;
                } else {
                    obj.onLadderTop = false;
                }
                if (GameObject.tileAt(tileX + ledgeOffset - 2, tileY - 4) == 8) {
                    obj.onLedge = false;
                } else {
                    obj.onLedge = true;
                }
            }

            // Shift binds looser than addition, so this is (tileX + ledgeOffset) << 12.
            obj.posX = tileX + ledgeOffset << 12;

            if ((obj.flags & 1) != 0 && !obj.onLedge) {
                obj.posY = (tileY << 12) + 3840;
            } else {
                obj.posY = ((tileY + 1) << 12) + 3840;
            }

            obj.flags &= ~0x20000;
            obj.state = 10;

            if (obj.onLadderTop) {
                // Yields sequence 61 when flag bit 0 is set and 62 when it is clear.
                obj.setSequence(61 + ((obj.flags & 1) != 0 ? 0 : 1));
            } else {
                obj.setSequence(13);
            }
        }
    }

    /**
     * Up keys: bits 0x404 in either facing; up-forward 0x8 facing right, 0x2 facing left.
     */
    static boolean isClimbKey(int input, boolean facingLeft) {
        if ((input & 0x404) != 0) return true;
        if ((input & 0x8) != 0 && !facingLeft) return true;
        if ((input & 0x2) != 0 && facingLeft) return true;
        return false;
    }

    static boolean isCrawlKey(int keys, boolean facingLeft) {
        if ((keys & 0x200) != 0 && !facingLeft) return true;
        if ((keys & 0x80) != 0 && facingLeft) return true;
        return false;
    }

    static void selectAnimation(GameObject obj) {
        switch (obj.substate) {
            case 0: obj.pushSideways(); obj.jumpTo(6); break;
            case 1: obj.pushSideways(); obj.jumpTo(6); break;
            case 2: obj.pushSideways(); obj.jumpTo(48); break;
            case 3: obj.jumpTo(8); break;
            case 4: obj.jumpTo(49); break;
            case 5: obj.jumpTo(56); break;
        }
    }
}
