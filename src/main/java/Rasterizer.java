/**
 * Software triangle rasterizer writing into Battle.viewScreen, a frame 240 pixels wide. Screen and
 * texture coordinates are fixed point with 16 fractional bits. Every entry point sorts its three
 * vertices by screenY before drawing, so the span loops may assume v0.screenY <= v1.screenY <= v2.screenY.
 */
public final class Rasterizer {
    /**
     * Incremented once at the start of each drawTriangle call; nothing in this class reads or
     * resets it.
     */
    static int drawCount = 0;
    static short unusedShort = 0;

    /**
     * Rounds a 16.16 value up to a whole number. Shifting right and then left by 16 clears the
     * fraction bits, and the arithmetic shift rounds toward negative infinity, so the cleared
     * value is smaller exactly when a fraction was present; one is then added. Examples: 0x18000
     * (1.5) gives 2, 0x20000 (2.0) gives 2, and -0x8000 (-0.5) gives 0. The span loops use the
     * result as a pixel count, so a zero or negative span draws nothing.
     */
    private static final int ceilShift16(int value) {
        int truncated;
        if ((truncated = value >> 16 << 16) < value) {
            return (truncated >> 16) + 1;
        } else {
            return truncated >> 16;
        }
    }

    /**
     * Draws an affine-textured triangle whose vertices are already projected and sorted. uStep and
     * vStep are per-pixel 16.16 texture gradients across a row and stay constant for the whole
     * triangle. Each span starts from texture values carried down its left edge and then adds the
     * gradients pixel by pixel. The texture is read as 128 texels per row, with the index wrapped
     * to 16384 entries. Palette colour 0 leaves the pixel unchanged.
     */
    private static void drawSpansLinear(Vertex v0, Vertex v1, Vertex v2, int uStep, int vStep) {
        // Battle.currentTexture must be set before the call; it selects both the texels and their
        // palette.
        byte[] texels = Battle.textures[Battle.currentTexture];
        int[] palette = Battle.palettes[Battle.currentTexture];
        int[] pixels = Battle.viewScreen;
        int[] recip = Battle.reciprocals;
        // Row base index for the top scanline. 240 is the stride of the pixel buffer, so v0.screenY
        // must be a row on screen.
        int rowOffset = v0.screenY * 240;
        // 16.16 edge accumulators. A walks the long edge v0 to v2, C walks the short edge v0 to v1
        // and B walks the lower edge v1 to v2. A and C both start at the apex v0; B starts at v1
        // and is used only after the upper half.
        int xA = v0.screenX << 16;
        int xB = v1.screenX << 16;
        int xC = v0.screenX << 16;
        int uA = v0.texU << 16;
        int uB = v1.texU << 16;
        int uC = v0.texU << 16;
        int vA = v0.texV << 16;
        int vB = v1.texV << 16;
        int vC = v0.texV << 16;
        // Each slope is the edge's whole-pixel delta times recip of its height, used as a 16.16
        // reciprocal, which gives the change per row. Example: dx=30 over 10 rows gives about 3 <<
        // 16 per row.
        int slopeLong = (v2.screenX - v0.screenX) * recip[v2.screenY - v0.screenY];
        int slopeShort = (v1.screenX - v0.screenX) * recip[v1.screenY - v0.screenY];
        int slopeLower = (v2.screenX - v1.screenX) * recip[v2.screenY - v1.screenY];
        // Per-row texture slopes along each edge. Only the edge on the left in a half needs them,
        // because the span starts there; the right edge only bounds the span's length.
        int uLong = (v2.texU - v0.texU) * recip[v2.screenY - v0.screenY];
        int uShort = (v1.texU - v0.texU) * recip[v1.screenY - v0.screenY];
        int uLower = (v2.texU - v1.texU) * recip[v2.screenY - v1.screenY];
        int vLong = (v2.texV - v0.texV) * recip[v2.screenY - v0.screenY];
        int vShort = (v1.texV - v0.texV) * recip[v1.screenY - v0.screenY];
        int vLower = (v2.texV - v1.texV) * recip[v2.screenY - v1.screenY];
        int y;
        // A smaller per-row x slope puts the long edge left of the short edge below v0. Spans then
        // run from xA to xC and take their starting texture values from the long edge. In the else
        // branch the short edge is on the left and C supplies them.
        if (slopeLong < slopeShort) {
            y = v0.screenY;
            // The upper half includes row v1.screenY, and y leaves this loop one row past it. The lower
            // half starts there and stops before v2.screenY.
            while (y <= v1.screenY) {
                int uCur = uA;
                int vCur = vA;
                // The span begins at the integer part of the left edge and covers the rounded-up
                // distance to the right edge, so a fractional right edge still gets its last
                // pixel.
                int pixIdx = rowOffset + (xA >> 16);
                int spanLength = ceilShift16(xC - xA);
                while (true) {
                    // When the span is used up, the edges, the left edge's texture values and the
                    // row all advance together. This also runs for an empty span, so the
                    // accumulators stay in step on every row.
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xC += slopeShort;
                        uA += uLong;
                        vA += vLong;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    int texel;
                    // Both coordinates are incremented before sampling, so the first pixel reads
                    // one gradient step past the edge value. The & 0x3FFF applies to the sum v*128
                    // + u, so a u past 127 carries into the next texel row and the whole index
                    // wraps within 16384.
                    if ((texel = palette[texels[((vCur += vStep) >> 16 << 7) + ((uCur += uStep) >> 16) & 0x3FFF]]) != 0) {
                        pixels[pixIdx] = texel;
                    }
                    pixIdx++;
                }
            }
        } else {
            // Mirror of the branch above with the short edge on the left. Spans run from xC to xA;
            // uC and vC advance with the short edge, and uA and vA are left as they are.
            y = v0.screenY;
            while (y <= v1.screenY) {
                int uCur = uC;
                int vCur = vC;
                int pixIdx = rowOffset + (xC >> 16);
                int spanLength = ceilShift16(xA - xC);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xC += slopeShort;
                        uC += uShort;
                        vC += vShort;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    int texel;
                    if ((texel = palette[texels[((vCur += vStep) >> 16 << 7) + ((uCur += uStep) >> 16) & 0x3FFF]]) != 0) {
                        pixels[pixIdx] = texel;
                    }
                    pixIdx++;
                }
            }
        }
        // The long edge is compared against the lower edge one step ahead, because both
        // accumulators have already advanced once past v1.screenY.
        if (slopeLong + xA < slopeLower + xB) {
            // Lower half with the long edge on the left: spans run from xA to xB, and the long
            // edge keeps supplying the texture start. Rows stop before v2.screenY, so the bottom
            // vertex's row is not drawn.
            while (y < v2.screenY) {
                int uCur = uA;
                int vCur = vA;
                int pixIdx = rowOffset + (xA >> 16);
                int spanLength = ceilShift16(xB - xA);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xB += slopeLower;
                        uA += uLong;
                        vA += vLong;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    int texel;
                    if ((texel = palette[texels[((vCur += vStep) >> 16 << 7) + ((uCur += uStep) >> 16) & 0x3FFF]]) != 0) {
                        pixels[pixIdx] = texel;
                    }
                    pixIdx++;
                }
            }
        } else {
            // Lower edge on the left: spans start at xB, and uB and vB advance from v1's texture
            // values along the lower edge.
            while (y < v2.screenY) {
                int uCur = uB;
                int vCur = vB;
                int pixIdx = rowOffset + (xB >> 16);
                int spanLength = ceilShift16(xA - xB);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xB += slopeLower;
                        uB += uLower;
                        vB += vLower;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    int texel;
                    if ((texel = palette[texels[((vCur += vStep) >> 16 << 7) + ((uCur += uStep) >> 16) & 0x3FFF]]) != 0) {
                        pixels[pixIdx] = texel;
                    }
                    pixIdx++;
                }
            }
        }
    }

    /**
     * Uses the same edge walk, half choice and span setup as drawSpansLinear, on behalf of
     * drawTriangle. The inner loop differs: the texture is read as 256 texels per row, wrapped to
     * 65536 entries, and every pixel is written with no transparency test.
     */
    private static void drawSpansFast(Vertex v0, Vertex v1, Vertex v2, int uStep, int vStep) {
        byte[] texels = Battle.textures[Battle.currentTexture];
        int[] palette = Battle.palettes[Battle.currentTexture];
        int[] pixels = Battle.viewScreen;
        int[] recip = Battle.reciprocals;
        int rowOffset = v0.screenY * 240;
        int xA = v0.screenX << 16;
        int xB = v1.screenX << 16;
        int xC = v0.screenX << 16;
        int uA = v0.texU << 16;
        int uB = v1.texU << 16;
        int uC = v0.texU << 16;
        int vA = v0.texV << 16;
        int vB = v1.texV << 16;
        int vC = v0.texV << 16;
        int slopeLong = (v2.screenX - v0.screenX) * recip[v2.screenY - v0.screenY];
        int slopeShort = (v1.screenX - v0.screenX) * recip[v1.screenY - v0.screenY];
        int slopeLower = (v2.screenX - v1.screenX) * recip[v2.screenY - v1.screenY];
        int uLong = (v2.texU - v0.texU) * recip[v2.screenY - v0.screenY];
        int uShort = (v1.texU - v0.texU) * recip[v1.screenY - v0.screenY];
        int uLower = (v2.texU - v1.texU) * recip[v2.screenY - v1.screenY];
        int vLong = (v2.texV - v0.texV) * recip[v2.screenY - v0.screenY];
        int vShort = (v1.texV - v0.texV) * recip[v1.screenY - v0.screenY];
        int vLower = (v2.texV - v1.texV) * recip[v2.screenY - v1.screenY];
        int y;
        if (slopeLong < slopeShort) {
            y = v0.screenY;
            while (y <= v1.screenY) {
                int uCur = uA;
                int vCur = vA;
                int pixIdx = rowOffset + (xA >> 16);
                int spanLength = ceilShift16(xC - xA);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xC += slopeShort;
                        uA += uLong;
                        vA += vLong;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    // Unconditional write, so palette colour 0 is drawn like any other. The mask
                    // applies to the summed index, so a u past 255 carries into the next texel
                    // row.
                    pixels[pixIdx++] = palette[texels[((vCur += vStep) >> 16 << 8) + ((uCur += uStep) >> 16) & 0xFFFF]];
                }
            }
        } else {
            y = v0.screenY;
            while (y <= v1.screenY) {
                int uCur = uC;
                int vCur = vC;
                int pixIdx = rowOffset + (xC >> 16);
                int spanLength = ceilShift16(xA - xC);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xC += slopeShort;
                        uC += uShort;
                        vC += vShort;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    pixels[pixIdx++] = palette[texels[((vCur += vStep) >> 16 << 8) + ((uCur += uStep) >> 16) & 0xFFFF]];
                }
            }
        }
        if (slopeLong + xA < slopeLower + xB) {
            while (y < v2.screenY) {
                int uCur = uA;
                int vCur = vA;
                int pixIdx = rowOffset + (xA >> 16);
                int spanLength = ceilShift16(xB - xA);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xB += slopeLower;
                        uA += uLong;
                        vA += vLong;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    pixels[pixIdx++] = palette[texels[((vCur += vStep) >> 16 << 8) + ((uCur += uStep) >> 16) & 0xFFFF]];
                }
            }
        } else {
            while (y < v2.screenY) {
                int uCur = uB;
                int vCur = vB;
                int pixIdx = rowOffset + (xB >> 16);
                int spanLength = ceilShift16(xA - xB);
                while (true) {
                    if (--spanLength < 0) {
                        xA += slopeLong;
                        xB += slopeLower;
                        uB += uLower;
                        vB += vLower;
                        rowOffset += 240;
                        y++;
                        break;
                    }
                    pixels[pixIdx++] = palette[texels[((vCur += vStep) >> 16 << 8) + ((uCur += uStep) >> 16) & 0xFFFF]];
                }
            }
        }
    }

    /**
     * Perspective-correct textured triangle with uniform brightness scaling by Battle.lightLevel. u/z,
     * v/z and 1/z are interpolated linearly in screen space. Every 16 pixels the code divides back
     * to true u and v, and steps linearly between those points.
     */
    public static final void drawShadedTriangle(Vertex v0, Vertex v1, Vertex v2) {
        // recip serves as a 16.16 reciprocal of small whole numbers for edge and span fractions.
        // invTable turns an integer depth into each vertex's 1/z and, in the spans, turns an
        // interpolated 1/z back into a depth. Both tables are indexed directly, so every index
        // must stay inside them.
        int[] recip = Battle.reciprocals;
        int[] invTable = Battle.reciprocals18;
        // Projection to the screen. 7864320 is 120 << 16 and 8257536 is 126 << 16, so the centre
        // of projection is pixel (120, 126). 15728640 is 240 << 16, the focal scale. z must not
        // be 0. Sorting afterwards reorders only the local references; the caller's Vertex objects
        // keep their own screenY values.
        v0.screenX = (short)(int)((7864320L + v0.x * 15728640L / (long)v0.z) >> 16);
        v0.screenY = (short)(int)((8257536L - v0.y * 15728640L / (long)v0.z) >> 16);
        v1.screenX = (short)(int)((7864320L + v1.x * 15728640L / (long)v1.z) >> 16);
        v1.screenY = (short)(int)((8257536L - v1.y * 15728640L / (long)v1.z) >> 16);
        v2.screenX = (short)(int)((7864320L + v2.x * 15728640L / (long)v2.z) >> 16);
        v2.screenY = (short)(int)((8257536L - v2.y * 15728640L / (long)v2.z) >> 16);
        // Three compare-and-swap steps sort the local references by screenY. Example: 30, 10, 20
        // becomes 10, 30, 20 after the first swap; the second leaves it, and the third gives 10,
        // 20, 30. Equal values are never swapped.
        if (v0.screenY > v1.screenY) {
            Vertex tmp = v0;
            v0 = v1;
            v1 = tmp;
        }
        if (v0.screenY > v2.screenY) {
            Vertex tmp = v0;
            v0 = v2;
            v2 = tmp;
        }
        if (v1.screenY > v2.screenY) {
            Vertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        int depth0;
        // Only the integer part of z indexes invTable. A negative depth is looked up by its
        // magnitude and the result negated, so the table needs only non-negative indices.
        if ((depth0 = v0.z >> 16) < 0) {
            v0.recip = -invTable[-depth0];
        } else {
            v0.recip = invTable[depth0];
        }
        // u/z and v/z vary linearly in screen space, so these two values and recip are what the
        // spans interpolate.
        v0.uOverZ = v0.texU * v0.recip;
        v0.vOverZ = v0.texV * v0.recip;
        int depth1;
        if ((depth1 = v1.z >> 16) < 0) {
            v1.recip = -invTable[-depth1];
        } else {
            v1.recip = invTable[depth1];
        }
        v1.uOverZ = v1.texU * v1.recip;
        v1.vOverZ = v1.texV * v1.recip;
        int depth2;
        if ((depth2 = v2.z >> 16) < 0) {
            v2.recip = -invTable[-depth2];
        } else {
            v2.recip = invTable[depth2];
        }
        v2.uOverZ = v2.texU * v2.recip;
        v2.vOverZ = v2.texV * v2.recip;
        // t is the 16.16 fraction of the way down the long edge at row v1.screenY. Example: v0.screenY=0,
        // v1.screenY=10, v2.screenY=40 gives t close to 0.25 in 16.16.
        int t = (v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY];
        int width;
        // Per-16-pixel steps of u/z, v/z and 1/z across a scanline
        int uStep;
        int vStep;
        int recipStep;
        // width is the long edge's x at row v1.screenY minus v1.screenX; a negative value means v1
        // lies right of the long edge. Both branches give the same signed difference divided by
        // width. The sign is moved outside only so that recip is indexed with a non-negative
        // value.
        if ((width = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * t >> 16) - v1.screenX) < 0) {
            int invWidth = recip[-width];
            // Shifting by 12 rather than 16 leaves each step 16 times the per-pixel gradient.
            // Example: a u/z difference of 40 over width -20 gives -(40 * recip[20]) >> 12, about
            // -2 per pixel scaled by 16.
            uStep = -(int)((long)(v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * t >> 16) - v1.uOverZ) * invWidth >> 12);
            vStep = -(int)((long)(v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * t >> 16) - v1.vOverZ) * invWidth >> 12);
            recipStep = -(int)((long)(v0.recip + (int)((long)(v2.recip - v0.recip) * t >> 16) - v1.recip) * invWidth >> 12);
        } else {
            int invWidth = recip[width];
            uStep = (int)((long)(v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * t >> 16) - v1.uOverZ) * invWidth >> 12);
            vStep = (int)((long)(v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * t >> 16) - v1.vOverZ) * invWidth >> 12);
            recipStep = (int)((long)(v0.recip + (int)((long)(v2.recip - v0.recip) * t >> 16) - v1.recip) * invWidth >> 12);
        }
        // The same left/right test as in drawSpansLinear, on the per-row x slopes. Both sides use
        // invTable, so only the ordering matters. True means the long edge is on the left in the
        // upper half.
        if ((v2.screenX - v0.screenX) * invTable[v2.screenY - v0.screenY] < (v1.screenX - v0.screenX) * invTable[v1.screenY - v0.screenY]) {
            byte[] texels = Battle.textures[Battle.currentTexture];
            int[] palette = Battle.palettes[Battle.currentTexture];
            int[] pixels = Battle.viewScreen;
            // Each 8-bit channel is multiplied by shade and shifted down by 8, so 256 keeps the
            // colour and 128 halves it. Example: red 200 with shade 128 gives 100.
            int shade = Battle.lightLevel;
            int leftStep = recip[v2.screenY - v0.screenY];
            int rightStep = recip[v1.screenY - v0.screenY];
            // The upper half stops before v1.screenY. The lower half below begins at v1.screenY, so the
            // shared row is drawn once.
            for (int y = v0.screenY; y < v1.screenY; y++) {
                // Edge values are recomputed from v0 on each row from a 16.16 fraction instead of
                // being accumulated, so rounding does not build up. Example: five rows down an
                // edge 20 rows tall gives leftT near 0.25, so leftX is v0.screenX plus a quarter
                // of dx.
                int leftT = (y - v0.screenY) * leftStep;
                int leftX = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * leftT >> 16);
                int u = v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * leftT >> 16);
                int v = v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * leftT >> 16);
                int w = v0.recip + (int)((long)(v2.recip - v0.recip) * leftT >> 16);
                int rightT = (y - v0.screenY) * rightStep;
                // The right edge's 1/z at this row lets the tail end exactly on that edge's
                // texture value.
                int rightW = v0.recip + (int)((long)(v1.recip - v0.recip) * rightT >> 16);
                // leftX is not clipped, so every covered pixel must fall inside Battle.viewScreen.
                int pixIdx = y * 240 + leftX;
                // Zero or negative leaves both the block loop and the tail loop unrun, so nothing
                // is drawn on that row.
                int spanLength = v0.screenX + (int)((long)(v1.screenX - v0.screenX) * rightT >> 16) - leftX;
                // invTable turns the interpolated 1/z back into z. w must be a valid non-negative
                // index. w starts at the edge itself, up to a pixel right of leftX, and its step,
                // measured over the whole-pixel width at v1's row, can gain up to a pixel more
                // across a span; so a block of 16 is stepped only while more than 17 pixels remain,
                // and the stepped w stops short of the span's right end.
                int z = invTable[w];
                // Multiplying the interpolated u/z and v/z by the depth from invTable recovers
                // texture coordinates. The lookups shift them right by 18, so these products carry
                // 18 fractional bits.
                int texU = u * z;
                int texV = v * z;
                while (spanLength > 17) {
                    u += uStep;
                    v += vStep;
                    w += recipStep;
                    int nextZ = invTable[w];
                    int nextU = u * nextZ;
                    int nextV = v * nextZ;
                    // Exact divisions are 16 pixels apart, so shifting the difference by 4 gives
                    // the per-pixel step. Example: a difference of 16 << 18 (16 texels) gives du =
                    // 1 << 18, one texel per pixel.
                    int du = nextU - texU >> 4;
                    int dv = nextV - texV >> 4;
                    int count = 16;
                    while (count-- > 0) {
                        // Reads 128 texels per row, with the summed index wrapped to 16384. There
                        // is no transparency test, so every pixel is written.
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        // Red, green and blue are each scaled by shade and reassembled; the
                        // palette entry's top byte is dropped.
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += du;
                        texV += dv;
                    }
                    spanLength -= 16;
                    // Each block restarts from the exactly divided values, so truncation in du and
                    // dv does not carry into the next block.
                    texU = nextU;
                    texV = nextV;
                }
                // For the last 17 pixels or fewer, the edge value at the right end is divided
                // out, and that distance is spread over the remaining length with recip.
                if (spanLength > 0) {
                    int endZ = invTable[rightW];
                    // The distance to the right edge's true texture value is divided by spanLength
                    // through recip. Example: 5 texels over 10 pixels gives half a texel per
                    // pixel.
                    int invSpan = recip[spanLength];
                    int tailDu = (int)((long)((v0.uOverZ + (int)((long)(v1.uOverZ - v0.uOverZ) * rightT >> 16)) * endZ - texU) * invSpan >> 16);
                    int tailDv = (int)((long)((v0.vOverZ + (int)((long)(v1.vOverZ - v0.vOverZ) * rightT >> 16)) * endZ - texV) * invSpan >> 16);
                    while (spanLength-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += tailDu;
                        texV += tailDv;
                    }
                }
            }
        } else {
            // Short edge on the left in the upper half. The left end and its u/z, v/z and 1/z come
            // from edge v0 to v1; the right end and the tail's 1/z come from the long edge.
            byte[] texels = Battle.textures[Battle.currentTexture];
            int[] palette = Battle.palettes[Battle.currentTexture];
            int[] pixels = Battle.viewScreen;
            int shade = Battle.lightLevel;
            int leftStep = recip[v1.screenY - v0.screenY];
            int rightStep = recip[v2.screenY - v0.screenY];
            for (int y = v0.screenY; y < v1.screenY; y++) {
                int leftT = (y - v0.screenY) * leftStep;
                int leftX = v0.screenX + (int)((long)(v1.screenX - v0.screenX) * leftT >> 16);
                int u = v0.uOverZ + (int)((long)(v1.uOverZ - v0.uOverZ) * leftT >> 16);
                int v = v0.vOverZ + (int)((long)(v1.vOverZ - v0.vOverZ) * leftT >> 16);
                int w = v0.recip + (int)((long)(v1.recip - v0.recip) * leftT >> 16);
                int rightT = (y - v0.screenY) * rightStep;
                int rightW = v0.recip + (int)((long)(v2.recip - v0.recip) * rightT >> 16);
                int pixIdx = y * 240 + leftX;
                int spanLength = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * rightT >> 16) - leftX;
                int z = invTable[w];
                int texU = u * z;
                int texV = v * z;
                while (spanLength > 17) {
                    u += uStep;
                    v += vStep;
                    w += recipStep;
                    int nextZ = invTable[w];
                    int nextU = u * nextZ;
                    int nextV = v * nextZ;
                    int du = nextU - texU >> 4;
                    int dv = nextV - texV >> 4;
                    int count = 16;
                    while (count-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += du;
                        texV += dv;
                    }
                    spanLength -= 16;
                    texU = nextU;
                    texV = nextV;
                }
                if (spanLength > 0) {
                    int endZ = invTable[rightW];
                    int invSpan = recip[spanLength];
                    int tailDu = (int)((long)((v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * rightT >> 16)) * endZ - texU) * invSpan >> 16);
                    int tailDv = (int)((long)((v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * rightT >> 16)) * endZ - texV) * invSpan >> 16);
                    while (spanLength-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += tailDu;
                        texV += tailDv;
                    }
                }
            }
        }
        // Lower-half test, comparing the long edge with edge v1 to v2. The two edges meet at v2,
        // so the long edge is on the left below v1 when its slope is the larger.
        if ((v2.screenX - v0.screenX) * invTable[v2.screenY - v0.screenY] > (v2.screenX - v1.screenX) * invTable[v2.screenY - v1.screenY]) {
            byte[] texels = Battle.textures[Battle.currentTexture];
            int[] palette = Battle.palettes[Battle.currentTexture];
            int[] pixels = Battle.viewScreen;
            int shade = Battle.lightLevel;
            int leftStep = recip[v2.screenY - v0.screenY];
            int rightStep = recip[v2.screenY - v1.screenY];
            // Rows run from v1.screenY up to but not including v2.screenY. The long edge's
            // fraction is still measured from v0, and the right edge's from v1.
            for (int y = v1.screenY; y < v2.screenY; y++) {
                int leftT = (y - v0.screenY) * leftStep;
                int leftX = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * leftT >> 16);
                int u = v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * leftT >> 16);
                int v = v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * leftT >> 16);
                int w = v0.recip + (int)((long)(v2.recip - v0.recip) * leftT >> 16);
                int rightT = (y - v1.screenY) * rightStep;
                int rightW = v1.recip + (int)((long)(v2.recip - v1.recip) * rightT >> 16);
                int pixIdx = y * 240 + leftX;
                int spanLength = v1.screenX + (int)((long)(v2.screenX - v1.screenX) * rightT >> 16) - leftX;
                int z = invTable[w];
                int texU = u * z;
                int texV = v * z;
                while (spanLength > 17) {
                    u += uStep;
                    v += vStep;
                    w += recipStep;
                    int nextZ = invTable[w];
                    int nextU = u * nextZ;
                    int nextV = v * nextZ;
                    int du = nextU - texU >> 4;
                    int dv = nextV - texV >> 4;
                    int count = 16;
                    while (count-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += du;
                        texV += dv;
                    }
                    spanLength -= 16;
                    texU = nextU;
                    texV = nextV;
                }
                if (spanLength > 0) {
                    int endZ = invTable[rightW];
                    int invSpan = recip[spanLength];
                    int tailDu = (int)((long)((v1.uOverZ + (int)((long)(v2.uOverZ - v1.uOverZ) * rightT >> 16)) * endZ - texU) * invSpan >> 16);
                    int tailDv = (int)((long)((v1.vOverZ + (int)((long)(v2.vOverZ - v1.vOverZ) * rightT >> 16)) * endZ - texV) * invSpan >> 16);
                    while (spanLength-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += tailDu;
                        texV += tailDv;
                    }
                }
            }
        } else {
            // Lower edge on the left: the left end and its starting values come from v1 to v2, and
            // the right end from the long edge. The gradients are constant across the triangle, so
            // all four halves share uStep, vStep and recipStep.
            byte[] texels = Battle.textures[Battle.currentTexture];
            int[] palette = Battle.palettes[Battle.currentTexture];
            int[] pixels = Battle.viewScreen;
            int shade = Battle.lightLevel;
            int leftStep = recip[v2.screenY - v1.screenY];
            int rightStep = recip[v2.screenY - v0.screenY];
            for (int y = v1.screenY; y < v2.screenY; y++) {
                int leftT = (y - v1.screenY) * leftStep;
                int leftX = v1.screenX + (int)((long)(v2.screenX - v1.screenX) * leftT >> 16);
                int u = v1.uOverZ + (int)((long)(v2.uOverZ - v1.uOverZ) * leftT >> 16);
                int v = v1.vOverZ + (int)((long)(v2.vOverZ - v1.vOverZ) * leftT >> 16);
                int w = v1.recip + (int)((long)(v2.recip - v1.recip) * leftT >> 16);
                int rightT = (y - v0.screenY) * rightStep;
                int rightW = v0.recip + (int)((long)(v2.recip - v0.recip) * rightT >> 16);
                int pixIdx = y * 240 + leftX;
                int spanLength = v0.screenX + (int)((long)(v2.screenX - v0.screenX) * rightT >> 16) - leftX;
                int z = invTable[w];
                int texU = u * z;
                int texV = v * z;
                while (spanLength > 17) {
                    u += uStep;
                    v += vStep;
                    w += recipStep;
                    int nextZ = invTable[w];
                    int nextU = u * nextZ;
                    int nextV = v * nextZ;
                    int du = nextU - texU >> 4;
                    int dv = nextV - texV >> 4;
                    int count = 16;
                    while (count-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += du;
                        texV += dv;
                    }
                    spanLength -= 16;
                    texU = nextU;
                    texV = nextV;
                }
                if (spanLength > 0) {
                    int endZ = invTable[rightW];
                    int invSpan = recip[spanLength];
                    int tailDu = (int)((long)((v0.uOverZ + (int)((long)(v2.uOverZ - v0.uOverZ) * rightT >> 16)) * endZ - texU) * invSpan >> 16);
                    int tailDv = (int)((long)((v0.vOverZ + (int)((long)(v2.vOverZ - v0.vOverZ) * rightT >> 16)) * endZ - texV) * invSpan >> 16);
                    while (spanLength-- > 0) {
                        int texel = palette[texels[(texV >> 18 << 7) + (texU >> 18) & 0x3FFF]];
                        pixels[pixIdx++] = ((texel >> 16 & 255) * shade >> 8 << 16) + ((texel >> 8 & 255) * shade >> 8 << 8) + ((texel & 255) * shade >> 8);
                        texU += tailDu;
                        texV += tailDv;
                    }
                }
            }
        }
    }

    /**
     * Flat (affine) textured triangle. It projects and sorts the vertices, then passes
     * drawSpansLinear the horizontal texture gradient measured across row v1.screenY.
     */
    static final void drawAffineTriangle(Vertex v0, Vertex v1, Vertex v2) {
        int off;
        int[] recip = Battle.reciprocals;
        // Same projection as drawShadedTriangle; the screen coordinates are written into the
        // caller's vertices before the sort.
        v0.screenX = (short)(int)((7864320L + v0.x * 15728640L / (long)v0.z) >> 16);
        v0.screenY = (short)(int)((8257536L - v0.y * 15728640L / (long)v0.z) >> 16);
        v1.screenX = (short)(int)((7864320L + v1.x * 15728640L / (long)v1.z) >> 16);
        v1.screenY = (short)(int)((8257536L - v1.y * 15728640L / (long)v1.z) >> 16);
        v2.screenX = (short)(int)((7864320L + v2.x * 15728640L / (long)v2.z) >> 16);
        v2.screenY = (short)(int)((8257536L - v2.y * 15728640L / (long)v2.z) >> 16);
        if (v0.screenY > v1.screenY) {
            Vertex tmp = v0;
            v0 = v1;
            v1 = tmp;
        }
        if (v0.screenY > v2.screenY) {
            Vertex tmp = v0;
            v0 = v2;
            v2 = tmp;
        }
        if (v1.screenY > v2.screenY) {
            Vertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        // off is the long edge's x at row v1.screenY minus v1.screenX. The texture gradients are
        // the matching long-edge-minus-v1 differences times recip of the width, giving 16.16
        // per-pixel steps. When off is negative, both the difference and the index are negated, so
        // the gradient keeps its sign. Example: a u difference of 40 across off = -20 gives about
        // -2 << 16 per pixel.
        if ((off = v0.screenX + ((v2.screenX - v0.screenX) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.screenX) < 0) {
            drawSpansLinear(v0, v1, v2, -(v0.texU + ((v2.texU - v0.texU) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texU) * recip[-off], -(v0.texV + ((v2.texV - v0.texV) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texV) * recip[-off]);
        } else {
            drawSpansLinear(v0, v1, v2, (v0.texU + ((v2.texU - v0.texU) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texU) * recip[off], (v0.texV + ((v2.texV - v0.texV) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texV) * recip[off]);
        }
    }

    /**
     * Same projection, sort and gradient setup as drawAffineTriangle. The call is counted in
     * drawCount and drawn by drawSpansFast: a 256-wide texture with no transparency.
     */
    static final void drawTriangle(Vertex v0, Vertex v1, Vertex v2) {
        int off;
        drawCount++;
        int[] recip = Battle.reciprocals;
        v0.screenX = (short)(int)((7864320L + v0.x * 15728640L / (long)v0.z) >> 16);
        v0.screenY = (short)(int)((8257536L - v0.y * 15728640L / (long)v0.z) >> 16);
        v1.screenX = (short)(int)((7864320L + v1.x * 15728640L / (long)v1.z) >> 16);
        v1.screenY = (short)(int)((8257536L - v1.y * 15728640L / (long)v1.z) >> 16);
        v2.screenX = (short)(int)((7864320L + v2.x * 15728640L / (long)v2.z) >> 16);
        v2.screenY = (short)(int)((8257536L - v2.y * 15728640L / (long)v2.z) >> 16);
        if (v0.screenY > v1.screenY) {
            Vertex tmp = v0;
            v0 = v1;
            v1 = tmp;
        }
        if (v0.screenY > v2.screenY) {
            Vertex tmp = v0;
            v0 = v2;
            v2 = tmp;
        }
        if (v1.screenY > v2.screenY) {
            Vertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        if ((off = v0.screenX + ((v2.screenX - v0.screenX) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.screenX) < 0) {
            drawSpansFast(v0, v1, v2, -(v0.texU + ((v2.texU - v0.texU) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texU) * recip[-off], -(v0.texV + ((v2.texV - v0.texV) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texV) * recip[-off]);
        } else {
            drawSpansFast(v0, v1, v2, (v0.texU + ((v2.texU - v0.texU) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texU) * recip[off], (v0.texV + ((v2.texV - v0.texV) * ((v1.screenY - v0.screenY) * recip[v2.screenY - v0.screenY]) >> 16) - v1.texV) * recip[off]);
        }
    }

    /**
     * Draws a square of one colour, centred on a projected world point; its pixel size does not
     * shrink with distance. spr entries 0 to 2 hold the position, the low byte of entry 10 the
     * size, and entry 11 the colour. In clip, column 2 of rows 1 to 4 gives the top, bottom, left
     * and right limits as distances from screen centre (120, 126).
     */
    static final void drawColourSquare(int[] spr, int[][] clip) {
        // Written directly as the pixel value, with no palette or shading.
        int colour = spr[11];
        // Rotates the sprite-to-camera offset by camAngleX using the sine and cosine tables,
        // shifting each product down by 16. camX becomes the horizontal screen axis; camY is then
        // tilted by pitch.
        int camX = (int)((long)(Battle.cameraPosition[0] - spr[0]) * Renderer.sinTable[Battle.camAngleX] - (long)(Battle.cameraPosition[1] - spr[1]) * Renderer.cosTable[Battle.camAngleX] >> 16);
        int camY = (int)((long)(Battle.cameraPosition[0] - spr[0]) * Renderer.cosTable[Battle.camAngleX] + (long)(Battle.cameraPosition[1] - spr[1]) * Renderer.sinTable[Battle.camAngleX] >> 16);
        int depth;
        // Only points with positive depth, in front of the camera, are drawn; this also keeps the
        // division below from dividing by zero.
        if ((depth = (int)((long)(Battle.cameraPosition[2] - spr[2]) * Renderer.sinTable[Battle.pitch] - (long)camY * Renderer.cosTable[Battle.pitch] >> 16)) > 0) {
            int camZ = (int)((long)(Battle.cameraPosition[2] - spr[2]) * Renderer.cosTable[Battle.pitch] + (long)camY * Renderer.sinTable[Battle.pitch] >> 16);
            int[] pixels = Battle.viewScreen;
            // Whole-pixel projection with the same centre and scale 240 as the triangles, without
            // 16.16 fixed point.
            short screenX = (short)(int)(120L + camX * 240L / (long)depth);
            short screenY = (short)(int)(126L - camZ * 240L / (long)depth);
            int height = spr[10] & 255;
            int width = spr[10] & 255;
            // For an odd size, the extra pixel falls right of and below the centre. Example: size
            // 5 at x 100 gives left 98 and right 103.
            int left = screenX - (width >> 1);
            int top = screenY - (height >> 1);
            int right = width + left;
            int bottom = height + top;
            // The square is skipped only when it lies wholly outside the limits; otherwise it is
            // clamped to them below.
            if (left <= clip[4][2] + 120 && top <= clip[2][2] + 126 && right >= 120 - clip[3][2] && bottom >= 126 - clip[1][2]) {
                if (left <= 120 - clip[3][2]) {
                    left = 120 - clip[3][2];
                }
                if (top <= 126 - clip[1][2]) {
                    top = 126 - clip[1][2];
                }
                // The right clamp stops two pixels inside its limit, and the bottom clamp three.
                if (right >= clip[4][2] + 120) {
                    right = clip[4][2] + 120 - 2;
                }
                if (bottom >= clip[2][2] + 126) {
                    bottom = clip[2][2] + 126 - 3;
                }
                int rows = bottom - top;
                int cols = right - left;
                // rowStart moves down a row before each fill, so the rows written are top + 1
                // through bottom. Negative rows or cols leave the loops unrun.
                int rowStart = top * 240 + left;
                while (rows-- > 0) {
                    rowStart += 240;
                    int remaining = cols;
                    int idx = rowStart;
                    while (remaining-- > 0) {
                        pixels[idx++] = colour;
                    }
                }
            }
        }
    }

    /**
     * Draws a textured sprite at a world position, blended half and half with the screen.
     * textureId selects the pixel bytes in Battle.graphics and a textureRects entry. Entry 2 is
     * the texture's row stride, entries 2 and 3 are the texel counts spread over width and height,
     * and entries 4 and 5 are the camera-space size. The clip layout matches drawColourSquare.
     */
    static final void drawTexturedPoly(int textureId, int ox, int oy, int oz, int[][] clip) {
        int[] pixels = Battle.viewScreen;
        byte[] texData = Battle.graphics[textureId];
        int[] texturePalette = Battle.spritePalette;
        int[] invTable = Battle.reciprocals18;
        int uStart = 0;
        int vStart = 0;
        Vertex v0vertex = new Vertex();
        Vertex v1vertex = new Vertex();
        v0vertex.worldX = ox;
        v0vertex.worldY = oy;
        v0vertex.worldZ = oz;
        // Only the camera-space x, y and z held by v0vertex after this call are used below.
        Renderer.transform(v0vertex);
        // Points at or behind the camera plane are skipped, which also keeps the projection from
        // dividing by zero.
        if (v0vertex.z > 0) {
            short uScale = Battle.textureRects[textureId][2];
            short vScale = Battle.textureRects[textureId][3];
            // The second corner is offset in camera space by the size in textureRects entries 4
            // and 5, so both corners share one depth.
            v1vertex.x = v0vertex.x + (Battle.textureRects[textureId][4] << 16);
            v1vertex.y = v0vertex.y + (Battle.textureRects[textureId][5] << 16);
            v1vertex.z = v0vertex.z;
            // Both corners are projected with v0vertex.z. x and z share one scale, so the quotient
            // times 240 is already in pixels.
            v0vertex.screenX = (short)(int)(120L + v0vertex.x * 240L / (long)v0vertex.z);
            v0vertex.screenY = (short)(int)(126L - v0vertex.y * 240L / (long)v0vertex.z);
            v1vertex.screenX = (short)(int)(120L + v1vertex.x * 240L / (long)v0vertex.z);
            v1vertex.screenY = (short)(int)(126L - v1vertex.y * 240L / (long)v0vertex.z);
            // The extents are doubled: spanW and spanH are twice the pixel distance between the
            // corners. Example: corners 10 pixels apart give a span of 20.
            int spanH = Math.abs(v0vertex.screenY - v1vertex.screenY << 1);
            int spanW = Math.abs(v0vertex.screenX - v1vertex.screenX << 1);
            if (33600 > spanW && 33600 > spanH) {
                // Each screen pixel advances the texture position by the scale times invTable of
                // the span. Positions are read with >> 18.
                int uStep = uScale * invTable[spanW];
                int vStep = vScale * invTable[spanH];
                // left lies a full spanW left of the second corner, and top lies half of spanH
                // above the first.
                int left = v1vertex.screenX - spanW;
                int top = v0vertex.screenY - (spanH >> 1);
                int right = left + spanW;
                int bottom = top + spanH;
                if (left <= clip[4][2] + 120 && top <= clip[2][2] + 126 && right >= 120 - clip[3][2] && bottom >= 126 - clip[1][2]) {
                    if (left <= 120 - clip[3][2]) {
                        // When the left side is clipped, the texture starts as many steps in as
                        // pixels were cut, so the visible part does not shift. vStart does the
                        // same for the top.
                        uStart = (120 - clip[3][2] - left) * uStep;
                        left = 120 - clip[3][2];
                    }
                    if (top <= 126 - clip[1][2]) {
                        vStart = (126 - clip[1][2] - top) * vStep;
                        top = 126 - clip[1][2];
                    }
                    if (right >= clip[4][2] + 120) {
                        right = clip[4][2] + 120 - 2;
                    }
                    if (bottom >= clip[2][2] + 126) {
                        bottom = clip[2][2] + 126 - 3;
                    }
                    int vPos = vStart;
                    int rowStart = top * 240 + left;
                    int rows = bottom - top;
                    int cols = right - left;
                    while (rows-- > 0) {
                        rowStart += 240;
                        int remaining = cols;
                        int idx = rowStart;
                        // Row-major lookup: the whole texel row from vPos times uScale is shifted
                        // back into uPos's 18-bit scale, so uPos >> 18 is row * uScale + column.
                        // Example: with uScale 16, row 3 starts at texel 48.
                        int uPos = uStart + ((vPos >> 18) * uScale << 18);
                        while (remaining-- > 0) {
                            // The texel byte indexes Battle.spritePalette directly; colour 0
                            // leaves the pixel unchanged.
                            int colour = texturePalette[texData[uPos >> 18]];
                            // idx advances before the write, so the columns written are left + 1
                            // through right.
                            ++idx;
                            if (colour != 0) {
                                // Blend 50/50 with the existing pixel
                                int dst = pixels[idx];
                                // Each channel is the rounded-down average of the screen and
                                // sprite values. Example: red 200 on screen and 100 in the sprite
                                // gives 150.
                                pixels[idx] = ((dst & 16711680) + (colour & 16711680) >> 17 << 16) + ((dst & 0xFF00) + (colour & 0xFF00) >> 9 << 8) + ((dst & 255) + (colour & 255) >> 1);
                            }
                            uPos += uStep;
                        }
                        vPos += vStep;
                    }
                }
            }
        }
    }
}
