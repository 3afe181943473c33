// A sprite type for SpriteRenderer: its images, their offsets and the frame table that cuts them.
public class Layer
{
  int type;
  Object[] images;
  int[] offsets;
  int[][] frameTable;
  int frameCount;
  int stride;
  int width;
  int height;
}
