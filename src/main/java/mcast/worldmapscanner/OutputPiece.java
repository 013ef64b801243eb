/*
 * One output image: its grid row and column, its block bounds, its file name and whether no chunk
 * falls inside it; width and height throw ArithmeticException if a span exceeds int range.
 */
package mcast.worldmapscanner;

public record OutputPiece(int index, int row, int column, MapBounds bounds, String fileName, boolean empty) {
    public int width() {
        return Math.toIntExact(bounds.width());
    }

    public int height() {
        return Math.toIntExact(bounds.height());
    }
}
