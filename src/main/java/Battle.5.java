/*
 * Renders one room of the 3D scene onto the Canvas. It first transforms, clips and fan-draws the
 * room's own textured faces. It then gathers every actor, entity, item and object standing in that
 * room, sorts them by Manhattan distance to the camera and draws each model face by face. The
 * scene data lives in static fields shared with Renderer, Rasterizer and Actor2, including the
 * scratch triangle and clip buffers, the transformed-vertex buffer and the sort arrays, so calls
 * must not overlap. The caller's clip planes are clamped in place, then used both to clip faces
 * and to reject whole entity models whose bounds fall outside them.
 */
import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {
   static byte gameMode;
   private static int[][] levelGrid;
   private static byte[][] levelBytes;
   static int[] levelValues;
   /**
    * Sprite ids per item kind, indexed by column 3 of an item row and by column 4 minus one, so an
    * item is only drawn when column 4 is at least 1.
    */
   private static final int[][] itemSprites;
   static Animation[] models;
   static Entity[] entities;
   static Actor2[] secondaryActors;
   static Tile[] tiles;
   static ScriptData[] scriptData;
   static Actor[] actors;
   private static int[] bufferX;
   private static int[] bufferY;
   private static int[] bufferZ;
   static int lightLevel;
   private static byte phase;
   static byte[] flags;
   private static short[] indexTable;
   private static byte[] markerHeights;
   private static byte[] markerStates;
   static final byte[] typeTable;
   static int[] counters;
   static int[] timers;
   /**
    * When set, room faces and entities get extra light that falls off with squared distance from
    * lightX and lightY.
    */
   static boolean distanceLighting;
   static Vertex[] clippedVertices;
   /**
    * Parallel with sortIndices: renderRoom stores a tagged draw index there and its camera
    * distance here, so both must be sized for everything that can share one room.
    */
   private static int[] sortKeys;
   static int[] valueTable;
   private static Vertex[] triangleVertices;
   static int currentTexture;
   private static int[] sortIndices;
   /**
    * Face numbers read after Renderer.sortFaces or sortAllFaces, from the last slot back to the
    * first.
    */
   static int[] faceOrder;
   static byte[] inputBytes;
   static byte[] outputBytes;
   static byte selection;
   static byte cursor;
   static byte option;
   /**
    * Camera-space coordinates as consecutive ints; a face entry is the offset of a vertex's x,
    * with y and z in the next two slots.
    */
   static int[] transformedVertices;
   private static byte[] heavyWeaponOffsets3;
   private static byte[] heavyWeaponOffsets1;
   private static byte[] heavyWeaponOffsets4;
   private static byte[] heavyWeaponOffsets2;
   /**
    * First tag used for entities in the sort arrays; lower tags are actor numbers.
    */
   private static int entityIndexBase;
   /**
    * One reused Entity for object models and held weapons, so its fields are overwritten for each
    * such model drawn.
    */
   private static Entity scratchEntity;
   static short entityCount;
   static int focalLength;
   static int cameraPitch;
   static int cameraYaw;
   static int[] cameraPosition;
   private static int[] weaponOffsets3;
   private static int[] weaponOffsets1;
   private static int[] weaponOffsets4;
   private static int[] weaponOffsets2;
   static int[][] objects;
   /**
    * Tags at or above this are decoded as objects; collection assigns them from entityIndexBase +
    * entityCount + 15, so the two must agree.
    */
   private static int objectIndexBase;
   static short objectCount;
   /**
    * Tags at or above this are decoded as items; collection assigns them from entityIndexBase +
    * entityCount, so the two must agree.
    */
   private static int itemIndexBase;
   private static int[][] items;
   private static short itemCount;
   private static short[] textureCoords;
   static short actorCount;
   /**
    * Light position in 16.16 fixed point; only its integer part takes part in distance lighting.
    */
   private static int lightX;
   private static int lightY;

   /**
    * Planes row 0 is tested against depth, rows 1 and 2 against y and z, rows 3 and 4 against x
    * and z, as the bound tests below show.
    */
   private static final void renderRoom(int room, int[][] planes) {
      // The z parts of planes 1 and 2 are capped at 126 and of plane 3 at 120; the writes go into
      // the caller's array, so they outlast the call.
      if(planes[1][2] > 126) {
         planes[1][2] = 126;
      }

      if(planes[2][2] > 126) {
         planes[2][2] = 126;
      }

      if(planes[3][2] > 120) {
         planes[3][2] = 120;
      }

      // room geometry: 7 shorts per face (3 vertex indices, 3 texture coordinate indices, light/texture)
      short[] tileVertices = tiles[room].vertices;
      short[] tileFaces = tiles[room].faces;
      // faceEnd counts shorts, not faces: with faceCount 10 the loop visits face = 0, 7, ..., 63.
      int faceEnd = tiles[room].faceCount * 7;
      Vertex[] triangle = triangleVertices;
      Vertex[] clipped = clippedVertices;
      Vertex v0 = triangle[0];
      Vertex v1 = triangle[1];
      Vertex v2 = triangle[2];
      Vertex first = clipped[0];
      short[] texCoords = textureCoords;
      // Fills transformedVertices with the room's vertices in camera space; the face loop reads
      // them through projected.
      Renderer.transformVertices(tileVertices, tiles[room].vertexCount);
      int[] projected = transformedVertices;
      // Only the integer parts of the light position are compared with raw tile vertex
      // coordinates.
      int lightCellX = lightX >> 16;
      int lightCellY = lightY >> 16;

      for(int face = 0; face < faceEnd; face += 7) {
         // Each vertex index is the offset of its x in projected; the tex entries likewise point
         // at a u, v pair in textureCoords.
         short index0 = tileFaces[face];
         v0.x = projected[index0];
         int next0 = index0 + 1;
         v0.y = projected[next0];
         next0++;
         v0.z = projected[next0];
         short index1 = tileFaces[face + 1];
         v1.x = projected[index1];
         int next1 = index1 + 1;
         v1.y = projected[next1];
         next1++;
         v1.z = projected[next1];
         short index2 = tileFaces[face + 2];
         v2.x = projected[index2];
         int next2 = index2 + 1;
         v2.y = projected[next2];
         next2++;
         v2.z = projected[next2];
         short tex0 = tileFaces[face + 3];
         v0.texU = texCoords[tex0];
         v0.texV = texCoords[tex0 + 1];
         short tex1 = tileFaces[face + 4];
         v1.texU = texCoords[tex1];
         v1.texV = texCoords[tex1 + 1];
         short tex2 = tileFaces[face + 5];
         v2.texU = texCoords[tex2];
         v2.texV = texCoords[tex2 + 1];
         int vertexCount;
         // clipPolygon writes the clipped polygon into clipped and returns its vertex count; zero
         // means the triangle lies wholly outside the planes, and lighting is skipped.
         if((vertexCount = Actor2.clipPolygon(clipped, triangle, planes)) > 0) {
            // The seventh short packs light in bits 8 to 15 and texture in bits 0 to 7: 0x2A05
            // gives light 42 and texture 5.
            lightLevel = tileFaces[face + 6] >> 8 & 0xff;
            if(distanceLighting) {
               // Distance is taken from the face's first vertex in raw room coordinates, not the
               // transformed ones.
               int dx = lightCellX - tileVertices[tileFaces[face]];
               int dy = lightCellY - tileVertices[tileFaces[face] + 1];
               int baseLight = lightLevel;
               int distance;
               // The long product equals (dx*dx + dy*dy) >> 12: dx = 640, dy = 0 gives 409600 >>
               // 12 = 100, so 155 is added to the base light before the cap at 255; at 255 or more
               // nothing is added.
               if((distance = (int)(65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                  distance = 255;
               }

               int light;
               if((light = baseLight + (255 - distance)) > 255) {
                  light = 255;
               }

               lightLevel = light;
            }

            // In stage 4 the face light is adjusted further from entities 0 and 13 through
            // applyEntityLight.
            if(GameState.stage == 4) {
               lightLevel = applyEntityLight(tileVertices, tileFaces, face, lightLevel, entities[0]);
               lightLevel = applyEntityLight(tileVertices, tileFaces, face, lightLevel, entities[13]);
            }
         }

         // Fan-triangulates the clipped polygon around clipped[0], drawing n - 2 triangles; for n
         // = 5 the two decrements leave 3 and the loop draws (0,3,4), (0,2,3) and (0,1,2).
         if(vertexCount-- > 0) {
            currentTexture = tileFaces[face + 6] & 0xff;
            vertexCount--;

            while(--vertexCount >= 0) {
               Rasterizer.drawShadedTriangle(first, clipped[vertexCount + 1], clipped[vertexCount + 2]);
            }
         }
      }

      // collect everything in this room, keyed by distance to the camera
      int[] indices = sortIndices;
      int[] keys = sortKeys;
      int camX = cameraPosition[0];
      int camY = cameraPosition[1];
      int camZ = cameraPosition[2];
      // Tags mark the kind by range: actors keep their own number, entities add entityBase, items
      // add entityBase + entityCount, objects add that plus 15.
      int entityBase = entityIndexBase;
      int count = 0;
      int[][] itemList = items;
      int[][] objectList = objects;
      int itemsSeen = 0;
      int itemSlot = 0;
      // Actor 0 joins the sort only when dead; otherwise the scan stops at actor 1.
      int firstActor = 1;
      if(actors[0].dead) {
         firstActor = 0;
      }

      for(int actorIndex = actorCount - 1; actorIndex >= firstActor; actorIndex--) {
         Actor actor;
         // An actor is collected when its delay flag is set and its hitFrame equals this room
         // number.
         if((actor = actors[actorIndex]).delay && room == actor.hitFrame) {
            indices[count] = actorIndex;
            // Keys are Manhattan distances: offsets 3, -4 and 0 from the camera give key 7.
            keys[count] = Math.abs(actor.x - camX) + Math.abs(actor.y - camY) + Math.abs(actor.z - camZ);
            count++;
         }
      }

      for(int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
         Entity entity;
         if((entity = entities[entityIndex]).visible && entity.room == room) {
            indices[count] = entityIndex + entityBase;
            keys[count] = Math.abs(entity.x - camX) + Math.abs(entity.y - camY) + Math.abs(entity.z - camZ);
            count++;
         }
      }

      int itemBase = entityBase + entityCount;

      // Slots with column 4 equal to zero are empty and skipped without counting; itemCount must
      // equal the occupied slots, or the scan runs past the table.
      while(itemsSeen < itemCount) {
         if(itemList[itemSlot][4] == 0) {
            itemSlot++;
            continue;
         }

         // Column 5 holds the item's room and columns 0 to 2 its position.
         if(itemList[itemSlot][5] == room) {
            indices[count] = itemSlot + itemBase;
            keys[count] = Math.abs(itemList[itemSlot][0] - camX) + Math.abs(itemList[itemSlot][1] - camY) + Math.abs(itemList[itemSlot][2] - camZ);
            count++;
         }

         itemsSeen++;
         itemSlot++;
      }

      // Objects start 15 tags after the first item tag, so item slot numbers must stay below 15 to
      // keep the two ranges apart.
      int objectBase = itemBase + 15;
      int objectsSeen = 0;
      int objectSlot = 0;

      while(objectsSeen < objectCount) {
         // Column 6 zero marks an empty object slot and column 7 holds the room; objectCount must
         // equal the occupied slots, as with items.
         if(objectList[objectSlot][6] == 0) {
            objectSlot++;
            continue;
         }

         if(objectList[objectSlot][7] == room) {
            indices[count] = objectSlot + objectBase;
            keys[count] = Math.abs(objectList[objectSlot][0] - camX) + Math.abs(objectList[objectSlot][1] - camY) + Math.abs(objectList[objectSlot][2] - camZ);
            count++;
         }

         objectsSeen++;
         objectSlot++;
      }

      // Sorts keys over slots 0 to count - 1 with indices carried along; with count 0 the range is
      // empty and nothing is drawn.
      Renderer.sort(keys, indices, 0, count - 1);
      int drawTotal = count;
      int[][] itemTable = items;
      int[][] objectTable = objects;
      int[][] spriteTable = itemSprites;
      Entity[] entityList = entities;
      int[] transformed = transformedVertices;
      Vertex[] corners = triangleVertices;
      Vertex[] polygon = clippedVertices;
      Vertex c0 = corners[0];
      Vertex c1 = corners[1];
      Vertex c2 = corners[2];
      Vertex start = polygon[0];
      int[] sorted = sortIndices;
      int[] order = faceOrder;
      int entityStart = entityIndexBase;
      int itemStart = itemIndexBase;
      int objectStart = objectIndexBase;
      // Camera sines and cosines carry 16 fraction bits, as the >> 16 shifts show, and rotate face
      // normals into camera space below.
      int yawCos = Renderer.cosTable[cameraYaw];
      int yawSin = Renderer.sinTable[cameraYaw];
      int pitchCos = Renderer.cosTable[cameraPitch];
      int pitchSin = Renderer.sinTable[cameraPitch];

      // draw back to front
      for(int slot = drawTotal - 1; slot >= 0; slot--) {
         int index;
         short[] faces;
         int faceCount;
         boolean cull;
         int actorModel;
         boolean shaded;
         // Tags are decoded from the highest range down, which relies on itemIndexBase and
         // objectIndexBase matching the offsets used when collecting.
         if(sorted[slot] >= objectStart) {
            index = sorted[slot] - objectStart;
            // Column 9 picks the drawing: -2019 to -2000 is sprite 0 to 19, lower values a model
            // numbered -v - 2000, above 1 a span fill, otherwise model 56 + v.
            if(objectTable[index][9] <= -2000) {
               if(objectTable[index][9] > -2020) {
                  Rasterizer.drawTexturedPoly(-objectTable[index][9] - 2000, objectTable[index][0], objectTable[index][1], objectTable[index][2], planes);
                  continue;
               }

               Entity model;
               (model = scratchEntity).modelIndex = (byte)(-objectTable[index][9] - 2000);
               // Model numbers above 58 drop by 49: column 9 of -2060 gives 60 and then model 11.
               if(model.modelIndex > 58) {
                  model.modelIndex -= 49;
               }

               model.faces = models[model.modelIndex].faces;
               model.vertices = models[model.modelIndex].vertices;
               faces = model.faces;
               faceCount = models[model.modelIndex].faces.length >> 4;
               model.x = objectTable[index][0];
               model.y = objectTable[index][1];
               model.z = objectTable[index][2];
               // Model 58 always draws with rotationX 0.
               model.rotationX = model.modelIndex == 58 ? 0 : objectTable[index][11];
               model.rotationY = objectTable[index][10];
               Renderer.transformEntity(model, 0);
               cull = true;
               actorModel = 0;
               shaded = false;
            } else {
               if(objectTable[index][9] > 1) {
                  Rasterizer.fillClippedSpan(objectTable[index], planes);
                  continue;
               }

               Entity model;
               (model = scratchEntity).modelIndex = (byte)(56 + objectTable[index][9]);
               model.faces = models[model.modelIndex].faces;
               model.vertices = models[model.modelIndex].vertices;
               faces = model.faces;
               faceCount = models[model.modelIndex].faces.length >> 4;
               model.x = objectTable[index][0];
               model.y = objectTable[index][1];
               model.z = objectTable[index][2];
               // Column 11 packs two angles in its high and low halves, each taken as 359 minus
               // the value: 0x005A002D gives rotationX 269 and rotationY 314.
               model.rotationX = 359 - (objectTable[index][11] >> 16);
               model.rotationY = 359 - (objectTable[index][11] & 0xffff);
               Renderer.transformRotatedEntity(model);
               actorModel = 0;
               // Only model 56, from column 9 equal to 0, is drawn without back-face culling.
               if(objectTable[index][9] == 0) {
                  cull = false;
               } else {
                  cull = true;
               }

               shaded = false;
            }
         } else {
            if(sorted[slot] >= itemStart) {
               int item = sorted[slot] - itemStart;
               // Items are flat sprites picked by kind and by column 4 minus one, drawn at once
               // without the face pass.
               Rasterizer.drawTexturedPoly(spriteTable[itemTable[item][3]][itemTable[item][4] - 1], itemTable[item][0], itemTable[item][1], itemTable[item][2], planes);
               continue;
            }

            if(sorted[slot] >= entityStart) {
               index = sorted[slot] - entityStart;
               Entity entity;
               shaded = (entity = entityList[index]).shaded;
               faces = entity.faces;
               // Face arrays hold 16 shorts per face, so 320 shorts give 20 faces.
               faceCount = entity.faces.length >> 4;
               boolean outside;
               // Models 40 to 43 skip the bounds test and are always transformed.
               if(entity.modelIndex <= 39 || entity.modelIndex >= 44) {
                  // skip models whose bounds lie outside the view planes
                  Animation model = models[entity.modelIndex];
                  // The camera-relative offset is rotated by yaw, then by pitch, with long
                  // products in 16.16 fixed point, and shifted down again to whole units for the
                  // plane tests.
                  int rotatedX = (int)((long)(cameraPosition[0] - entity.x) * Renderer.cosTable[cameraYaw] - (long)(cameraPosition[1] - entity.y) * Renderer.sinTable[cameraYaw] >> 16);
                  int rotatedY = (int)((long)(cameraPosition[0] - entity.x) * Renderer.sinTable[cameraYaw] + (long)(cameraPosition[1] - entity.y) * Renderer.cosTable[cameraYaw] >> 16);
                  int depth = (int)((long)(cameraPosition[2] - entity.z) * Renderer.cosTable[cameraPitch] - (long)rotatedY * Renderer.sinTable[cameraPitch] >> 16);
                  int height = (int)((long)(cameraPosition[2] - entity.z) * Renderer.sinTable[cameraPitch] + (long)rotatedY * Renderer.cosTable[cameraPitch] >> 16);
                  int viewX = rotatedX >> 16;
                  int viewY = height >> 16;
                  int viewZ;
                  // The entity is rejected when its depth lies on the wrong side of plane 0, or
                  // its centre lies more than boundY outside plane 1 or 2, or more than boundX
                  // outside plane 3 or 4.
                  if((long)(viewZ = depth >> 16) * planes[0][2] <= 0L
                        || (long)viewY * planes[1][1] + (long)viewZ * planes[1][2] <= -model.boundY
                        || (long)viewY * planes[2][1] + (long)viewZ * planes[2][2] <= -model.boundY
                        || (long)viewX * planes[3][0] + (long)viewZ * planes[3][2] <= -model.boundX
                        || (long)viewX * planes[4][0] + (long)viewZ * planes[4][2] <= -model.boundX) {
                     outside = true;
                  } else {
                     outside = false;
                  }
               } else {
                  outside = false;
               }

               if(outside) {
                  continue;
               }

               Renderer.transformEntity(entity, 0);
               // Entity light starts from its own brightness; distance lighting uses the integer
               // part of the 16.16 offset, with the same falloff and cap at 255 as room faces.
               lightLevel = entity.brightness;
               if(distanceLighting) {
                  int dx = lightX - entity.x >> 16;
                  int dy = lightY - entity.y >> 16;
                  int distance;
                  if((distance = (int)(65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                     distance = 255;
                  }

                  if((lightLevel += 255 - distance) > 255) {
                     lightLevel = 255;
                  }
               }

               cull = entity.cullBackFaces;
               actorModel = 0;
            } else {
               index = sorted[slot];
               // Actors draw from their frameData; typeId 0 borrows the face count of script entry
               // 1.
               faces = actors[index].frameData;
               if(actors[index].typeId != 0) {
                  faceCount = scriptData[actors[index].typeId].faceCount;
               } else {
                  faceCount = scriptData[1].faceCount;
               }

               Renderer.transformActor(actors[index]);
               // The weapon is attached only for living, selected actors with typeId below 3 and a
               // nonzero renderMode.
               if(!actors[index].dead && actors[index].typeId < 3 && actors[index].selected && actors[index].renderMode != 0) {
                  // attach the held weapon model to the actor's faces
                  Entity weapon = scratchEntity;
                  Actor actor = actors[index];
                  // Types 0 and 1 read pairs from the weaponOffsets tables at frame step times
                  // two: the first value pushes along the facing direction through -sin and -cos,
                  // the second gives height in whole units shifted to 16.16. Mode 1 uses frames 0
                  // to 7, modes 2 to 4 frames 8 to 15 plus a fixed sideways shift.
                  if(actor.typeId < 2) {
                     switch(actor.renderMode) {
                     case 1:
                        if(actor.frame < 8) {
                           weapon.x = actor.x + weaponOffsets1[actor.frame << 1] * -Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets1[actor.frame << 1] * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets1[(actor.frame << 1) + 1] << 16) - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     case 2: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets2[offset] * -Renderer.sinTable[actor.direction] + -26 * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets2[offset] * -Renderer.cosTable[actor.direction] + -26 * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets2[offset + 1] << 16) - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     case 3: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets3[offset] * -Renderer.sinTable[actor.direction] + -26 * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets3[offset] * -Renderer.cosTable[actor.direction] + -26 * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets3[offset + 1] << 16) - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     case 4: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets4[offset] * -Renderer.sinTable[actor.direction] + -37 * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets4[offset] * -Renderer.cosTable[actor.direction] + -37 * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + 11927552 - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     default:
                        break;
                     }
                  } else if(actor.typeId == 2) {
                     switch(actor.renderMode) {
                     case 1: {
                        int step = actor.frame - 10;
                        weapon.x = actor.x + heavyWeaponOffsets1[step << 1] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets1[(step << 1) + 1] * Renderer.cosTable[actor.direction];
                        weapon.y = actor.y + heavyWeaponOffsets1[step << 1] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets1[(step << 1) + 1] * -Renderer.sinTable[actor.direction];
                        weapon.z = actor.z + 11599872 - Renderer.heightOffsets[actor.typeId];
                        break;
                     }
                     case 2: {
                        int step;
                        if((step = actor.frame - 20) >= 0 && step <= 20) {
                           int offset = step << 1;
                           weapon.x = actor.x + heavyWeaponOffsets2[offset] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets2[offset + 1] * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets2[offset] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets2[offset + 1] * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + 11796480 - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     case 3: {
                        int step;
                        if((step = actor.frame - 20) >= 0 && step <= 20) {
                           int offset = step << 1;
                           weapon.x = actor.x + heavyWeaponOffsets3[offset] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets3[offset + 1] * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets3[offset] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets3[offset + 1] * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + 11337728 - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     case 4: {
                        int step;
                        int offset;
                        if((step = actor.frame - 20) >= 0 && step <= 20 && (offset = step << 1) < 10) {
                           weapon.x = actor.x + heavyWeaponOffsets4[offset] * -Renderer.sinTable[actor.direction] + -26 * Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets4[offset] * -Renderer.cosTable[actor.direction] + -26 * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + 11927552 - Renderer.heightOffsets[actor.typeId];
                        }
                        break;
                     }
                     default:
                        break;
                     }
                  }

                  // When the frame is outside a mode's range, the position keeps whatever
                  // scratchEntity last held; only rotation, model and faces are always refreshed.
                  weapon.rotationX = 0;
                  weapon.rotationY = 359 - actors[index].direction;
                  // Modes 1 to 4 select weapon models 52 to 55.
                  weapon.modelIndex = (byte)(actors[index].renderMode + 51);
                  byte type;
                  if((type = actors[index].typeId) == 0) {
                     type = 1;
                  }

                  weapon.faces = models[weapon.modelIndex].faces;
                  weapon.vertices = models[weapon.modelIndex].vertices;
                  // The weapon's vertices are transformed after the actor's own, starting at the
                  // actor's vertex count, so its face indices shift by three slots per vertex: 40
                  // actor vertices give a shift of 120.
                  Renderer.transformEntity(weapon, scriptData[type].vertexCount);
                  int weaponFaces = weapon.faces.length >> 4;
                  // Weapon faces are appended to frameData right after the actor's faceCount
                  // faces, so frameData needs room for both; faceCount then covers the weapon too.
                  int target = faceCount << 4;
                  short source = 0;
                  short vertexOffset = (short)(scriptData[type].vertexCount * 3);

                  for(int copied = 0; copied < weaponFaces; copied++) {
                     System.arraycopy(weapon.faces, source, faces, target, 16);
                     faces[target] += vertexOffset;
                     faces[target + 1] += vertexOffset;
                     faces[target + 2] += vertexOffset;
                     target += 16;
                     source += 16;
                  }

                  faceCount += weaponFaces;
               }

               shaded = false;
               // actorModel marks an actor draw for the face sort, texture choice and marker step
               // below.
               actorModel = 1;
               cull = true;
            }
         }

         // Actor draws sort only faceCount faces, since frameData may be longer; other models sort
         // their whole face array.
         if(actorModel != 0) {
            Renderer.sortFaces(faces, transformed, faceCount);
         } else {
            // For non-actor models, textures below 6 are shifted by column 12 of the object row at
            // index, minus one.
            if((currentTexture = faces[9]) < 6) {
               currentTexture += objectTable[index][12] - 1;
            }

            Renderer.sortAllFaces(faces, transformed);
         }

         // 16 shorts per face: 3 vertex indices, 6 texture coordinates, texture, ..., normal at 13..15
         for(int faceSlot = faceCount - 1; faceSlot >= 0; faceSlot--) {
            int offset = order[faceSlot] << 4;
            short base;
            // Culling rotates the face normal in place by yaw and then pitch, so the stored normal
            // is overwritten each time; the z step must read slot 14 after the yaw rotation writes
            // it and before the pitch rotation replaces it.
            if(cull) {
               short normalX = faces[offset + 13];
               short normalY = faces[offset + 14];
               short normalZ = faces[offset + 15];
               faces[offset + 13] = (short)(normalX * yawCos - normalY * yawSin >> 16);
               faces[offset + 14] = (short)(normalX * yawSin + normalY * yawCos >> 16);
               faces[offset + 15] = (short)(normalZ * pitchCos - faces[offset + 14] * pitchSin >> 16);
               faces[offset + 14] = (short)(normalZ * pitchSin + faces[offset + 14] * pitchCos >> 16);
               base = faces[offset];
               // A face is dropped when the dot product of its rotated normal and its first
               // camera-space vertex is zero or less.
               if((long)faces[offset + 13] * transformed[base] + (long)faces[offset + 14] * transformed[base + 1]
                     + (long)faces[offset + 15] * transformed[base + 2] <= 0L) {
                  continue;
               }
            } else {
               base = faces[offset];
            }

            c0.x = transformed[base];
            int next0 = base + 1;
            c0.y = transformed[next0];
            next0++;
            c0.z = transformed[next0];
            short index1 = faces[offset + 1];
            c1.x = transformed[index1];
            int next1 = index1 + 1;
            c1.y = transformed[next1];
            next1++;
            c1.z = transformed[next1];
            short index2 = faces[offset + 2];
            c2.x = transformed[index2];
            int next2 = index2 + 1;
            c2.y = transformed[next2];
            next2++;
            c2.z = transformed[next2];
            // offset moves past the three vertex indices through the six texture coordinates and
            // ends on the texture slot at 9.
            offset += 3;
            c0.texU = faces[offset];
            offset++;
            c0.texV = faces[offset];
            offset++;
            c1.texU = faces[offset];
            offset++;
            c1.texV = faces[offset];
            offset++;
            c2.texU = faces[offset];
            offset++;
            c2.texV = faces[offset];
            offset++;
            int clippedCount;
            // As with room faces, an n-vertex clipped polygon becomes n - 2 fan triangles around
            // polygon[0]; the two decrements set that count.
            int result = clippedCount = Actor2.clipPolygon(polygon, corners, planes);
            clippedCount--;
            if(result != 0) {
               if(actorModel != 0) {
                  // Actor faces with texture above 6 are drawn shaded; the rest use the actor's
                  // number as texture.
                  if((currentTexture = faces[offset]) > 6) {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawShadedTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  } else {
                     currentTexture = actors[index].number;
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  }
               } else if(currentTexture > 6) {
                  if(!shaded) {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawAffineTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  } else {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawShadedTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  }
               } else {
                  clippedCount--;

                  while(--clippedCount >= 0) {
                     Rasterizer.drawTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                  }
               }
            }
         }

         if(actorModel != 0) {
            // project a marker point above a drawn actor
            int actorIndex = index;
            Actor actor;
            // The marker is only projected when this model drew something, as Rasterizer.drawCount
            // counts, and never for typeId 4.
            if(Rasterizer.drawCount != 0 && (actor = actors[actorIndex]).typeId != 4) {
               Vertex marker;
               (marker = new Vertex()).worldX = actor.x;
               marker.worldY = actor.y;
               // The point sits markerHeights[typeId] whole units above the actor, shifted to
               // 16.16.
               marker.worldZ = actor.z + (markerHeights[actor.typeId] << 16);
               Renderer.projectVertex(marker);
               // Points at or behind z = 0 are skipped, leaving the actor's state unchanged.
               if(marker.z > 0) {
                  // Perspective divide by z scaled by focalLength, offset by 120 across and 126
                  // down, with y flipped.
                  marker.screenX = (short)(int)(120L + (long)marker.x * focalLength / marker.z);
                  marker.screenY = (short)(int)(126L - (long)marker.y * focalLength / marker.z);
                  // State is 3 when screenY lies from 122 to 130, 1 when it is at least 131 and 2
                  // when at most 121: screenY 140 gives 1 and 100 gives 2.
                  markerStates[actorIndex] = 3;
                  if(marker.screenY - 5 >= 126) {
                     markerStates[actorIndex] = 1;
                  }

                  if(marker.screenY + 5 <= 126) {
                     markerStates[actorIndex] = 2;
                  }
               }
            }
         }

         // Reset after every model so the marker test only sees the current model's draws.
         Rasterizer.drawCount = 0;
      }
   }
}
