// One drawable instance of a Layer: its position, image, frame row and tick, an end tick and flags.
public class DrawItem
{
  int layer;
  int x;
  int y;
  int imageIndex;
  int frameRow;
  int frameTick;
  int endTick;
  int flags;
}
