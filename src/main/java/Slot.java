/*
 * Holds one board cell's tile kind and status and draws it through GameGraphics, choosing a sprite
 * number from the status, the kind, the selection flag and any pending pair. setPending stores a
 * pending kind/status as a second Slot; drawState previews it while status is 0, and commitPending
 * copies it into the active fields, so setPending must run before commitPending. accepts decides
 * whether a kind may be placed here and may rewrite the kind for status 3. moveInto shifts a
 * cell's contents into another slot and empties this one. Effect timing is measured against
 * GameGraphics.tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Slot
{


    /**
     * One full-screen clip rectangle shared by every Slot, built once at class load from
     * Globals.screenWidth and screenHeight, so later changes to those values are not seen here.
     */
    private static int[] screenClip  = {0,0,Globals.screenWidth,Globals.screenHeight};
    public  short  kind;           // tile kind (1-6, or 0 = empty)
    public  short  status;           // tile status
    public  boolean locked;           // marked for removal by resolveMatches
    /**
     * This flag, not whether pending is null, gates the preview; commitPending clears it but keeps
     * the pending object.
     */
    public  boolean hasPending;        // whether there's a pending kind/status pair
    public  boolean selected;        // whether the tile is currently selected by the cursor
    public  boolean blocked;
    /**
     * Set to -1 by the constructor and not changed anywhere in this class.
     */
    public  short  index;          // -1 when unset
    private int    effectStart     = 0;     // animation start tick for block/clear effects
    private boolean effectActive    = false; // whether a block/clear effect is active
    private Slot    pending;                  // pending kind/status pair (set by item effects)

    /**
     * Returns 0 until setPending has been called, the same value as an empty kind, and keeps
     * returning the old pair after commitPending.
     */
    public final short pendingKind()  { return pending == null ? 0 : pending.kind; }
    public final short pendingStatus() { return pending == null ? 0 : pending.status; }

    /** Begin the block/clear flame effect animation. */
    public final void beginEffect()
    {
        // Status 3 slots never start the effect; the start tick is what drawState later passes to
        // GameGraphics to ask whether the effect has finished.
        if ( this.status != 3 )
        {
            this.effectActive = true;
            this.effectStart = GameGraphics.tick;
        }
    }

    /** Draw this slot at the given tile position. */
    public final void draw(final Graphics g, final int x, final int y)
    {
        // Always includes the pending preview.
        this.drawState(g, x, y, false);
    }

    /**
     * Draw the slot with optional pending preview.
     *
     * @param hidePending  if true, suppress rendering the pending kind/status.
     */
    public final void drawState(final Graphics g, final int x, final int y, final boolean hidePending)
    {
        // unknown kinds keep the previously chosen sprite
        int spr = 5;
        // A status outside 0 to 5 draws no tile, though the effect overlay below can still be
        // drawn.
        switch ( this.status )
        {
            case 0:
            {
                // The preview is drawn first so the tile sprite lands on top; for example, pending
                // kind 3 with an unselected kind 2 draws sprite 13, then sprite 12.
                if ( !hidePending && this.hasPending )
                {
                    switch ( this.pending.kind )
                    {
                        case 1:  spr = 25;  break;
                        case 2:  spr = 10;  break;
                        case 3:  spr = 13;  break;
                        case 4:  spr = 19;  break;
                        case 5:  spr = 16;  break;
                        case 6:  spr = 22; break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                }
                if ( this.selected )
                {
                    switch ( this.kind )
                    {
                        case 1:  spr = 18;  break;
                        case 2:  spr = 14;  break;
                        case 3:  spr = 15;  break;
                        case 4:  spr = 17;  break;
                        case 5:  spr = 16;  break;
                        case 6:  spr = 13;  break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 0, false, screenClip);
                    // Skips the unselected switch, so a selected status-0 slot draws only the
                    // selected sprite over the preview.
                    break;
                }
                switch ( this.kind )
                {
                    case 1:  spr = 27;  break;
                    case 2:  spr = 12;  break;
                    case 3:  spr = 15;  break;
                    case 4:  spr = 21;  break;
                    case 5:  spr = 18;  break;
                    case 6:  spr = 24; break;
                    default: break;
                }
                GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                break;
            }
            case 1:
            {
                if ( this.selected )
                {
                    switch ( this.kind )
                    {
                        case 1:  spr = 18;  break;
                        case 2:  spr = 14;  break;
                        case 3:  spr = 15;  break;
                        case 4:  spr = 17;  break;
                        case 5:  spr = 16;  break;
                        case 6:  spr = 13;  break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 0, false, screenClip);
                }
                else
                {
                    switch ( this.kind )
                    {
                        case 1:  spr = 27;  break;
                        case 2:  spr = 12;  break;
                        case 3:  spr = 15;  break;
                        case 4:  spr = 21;  break;
                        case 5:  spr = 18;  break;
                        case 6:  spr = 24; break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                }
                // Statuses 1 and 2 draw the tile exactly as status 0 does, without a preview, then
                // add an overlay one pixel higher: sprite 21 here, 22 for status 2.
                GameGraphics.drawFrame(g, 21, x, y - 1, 0, false, screenClip);
                break;
            }
            case 2:
            {
                if ( this.selected )
                {
                    switch ( this.kind )
                    {
                        case 1:  spr = 18;  break;
                        case 2:  spr = 14;  break;
                        case 3:  spr = 15;  break;
                        case 4:  spr = 17;  break;
                        case 5:  spr = 16;  break;
                        case 6:  spr = 13;  break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 0, false, screenClip);
                }
                else
                {
                    switch ( this.kind )
                    {
                        case 1:  spr = 27;  break;
                        case 2:  spr = 12;  break;
                        case 3:  spr = 15;  break;
                        case 4:  spr = 21;  break;
                        case 5:  spr = 18;  break;
                        case 6:  spr = 24; break;
                        default: break;
                    }
                    GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                }
                GameGraphics.drawFrame(g, 22, x, y - 1, 0, false, screenClip);
                break;
            }
            case 3:
            {
                if ( this.selected )
                {
                    // A selected status-3 slot draws sprite 20 whatever its kind; the break leaves
                    // only the status switch, so the effect overlay is still checked.
                    GameGraphics.drawFrame(g, 20, x, y, 0, false, screenClip);
                    break;
                }
                switch ( this.kind )
                {
                    case 1:  spr = 101;  break;
                    case 2:  spr = 104;  break;
                    case 3:  spr = 102;  break;
                    case 4:  spr = 106;  break;
                    case 5:  spr = 105;  break;
                    // Kinds 3 and 6 share sprite 102 in this status.
                    case 6:  spr = 102; break;
                    default: break;
                }
                GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                break;
            }
            case 5:
            {
                // Status 5 ignores both kind and selection.
                GameGraphics.drawFrame(g, 19, x, y, 0, false, screenClip);
                break;
            }
            case 4:
            {
                switch ( this.kind )
                {
                    case 1:  spr = 79;  break;
                    case 2:  spr = 80;  break;
                    case 3:  spr = 78;  break;
                    case 4:  spr = 83;  break;
                    case 5:  spr = 81;  break;
                    case 6:  spr = 82; break;
                    default: break;
                }
                GameGraphics.drawFrame(g, spr, x, y, 3, screenClip, false);
                if ( this.selected )
                {
                    // In status 4 the selection is an overlay drawn over the tile rather than a
                    // replacement sprite.
                    GameGraphics.drawFrame(g, 23, x, y, 0, 2, false, screenClip);
                }
                break;
            }
        }
        // The overlay follows the tile for any status; once GameGraphics reports the effect done,
        // the flag is cleared and nothing is overlaid from that frame on.
        if ( this.effectActive )
        {
            if ( GameGraphics.isEffectDone(23, this.effectStart, 2) )
            {
                this.effectActive = false;
                return;
            }
            GameGraphics.drawFrame(g, 23, x, y, this.effectStart, 2, false, screenClip);
        }
    }

    /**
     * Draw the slot's removal animation, begun at tick 0. Returns false if the status is 5 or the
     * animation has finished, true if it was drawn.
     */
    public final boolean tryDraw(final Graphics g, final int x, final int y)
    {
        int spr;
        switch ( this.status )
        {
            // Status 5 has no removal sprite, so it reports false at once.
            case 5:
            {
                return false;
            }
            default:
            {
                switch ( this.kind )
                {
                    case 1:  spr = 11;  break;
                    case 2:  spr = 6;  break;
                    case 3:  spr = 7;  break;
                    case 4:  spr = 9;  break;
                    case 5:  spr = 8;  break;
                    case 6:  spr = 10;  break;
                    // An unknown kind falls back to sprite 0 and is still checked and drawn like
                    // the others.
                    default: spr = 0;    break;
                }
                // A finished animation is reported as not drawn, so callers can tell it apart from
                // a successful draw.
                if ( GameGraphics.isReady(spr, 0) )
                {
                    return false;
                }
                GameGraphics.drawFrame(g, spr, x, y, 0, false, screenClip);
                return true;
            }
        }
    }

    /**
     * Check if this slot can accept a tile of the given kind.
     *
     * If status == 3, the kind is set to
     * the provided kind unless locked.
     */
    public final boolean accepts(final short kind)
    {
        // An empty slot refuses every kind, even at status 3.
        if ( this.kind == 0 )
        {
            return false;
        }
        // Status 3 accepts any kind and, when unlocked, takes it on: kind 4 unlocked with
        // accepts(2) becomes kind 2 and returns true; if locked it stays 4 but still returns true.
        if ( this.status == 3 )
        {
            if ( !this.locked )
            {
                this.kind = kind;
            }
            return true;
        }
        if ( this.status == 5 )
        {
            return false;
        }
        // For the remaining statuses only an equal kind matches: kind 2 accepts 2 but not 5.
        return this.kind == kind;
    }

    /**
     * selected, blocked and the effect fields keep their defaults of false and 0, and no pending
     * pair exists yet.
     */
    public Slot(final short kind, final short status)
    {
        this.kind = kind;
        this.status = status;
        this.locked = false;
        this.hasPending = false;
        this.index = -1;
    }

    /** Store a pending kind/status pair for preview / commit. */
    public final void setPending(final short kind, final short status)
    {
        // Each call replaces the previous pair with a fresh Slot; only its kind and status are
        // read.
        this.pending = new Slot(kind, status);
        this.hasPending = true;
    }

    /** Commit the pending kind/status to the active fields. */
    public final void commitPending()
    {
        // Throws a NullPointerException if setPending was never called. pending is kept, so a
        // second commit reapplies the same pair, and the lock is cleared.
        this.kind = this.pending.kind;
        this.status = this.pending.status;
        this.hasPending = false;
        this.locked = false;
    }

    /**
     * Move all fields from this slot into the target.
     * Transfers kind, status, and resets this slot to empty.
     *
     * @param target  destination slot to receive the fields.
     */
    public final void moveInto(final Slot target)
    {
        // Only kind and status reach the target, and its other fields are left untouched. This
        // slot ends with kind 0 and status 0 and loses its selection, effect and lock, but keeps
        // its pending pair, its blocked flag and its index.
        target.kind = this.kind;
        this.kind = 0;
        target.status = this.status;
        this.status = 0;
        this.selected = false;
        this.effectActive = false;
        this.locked = false;
    }
}
