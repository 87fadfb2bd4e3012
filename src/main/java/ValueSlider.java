/*
 * Shows a number in large bold type above a bar whose filled part matches the number's place in
 * its range, and changes the number on key presses. paint draws everything from the fields.
 * keyPressed adjusts value, clamps it to the range and asks for a repaint, so every change shows
 * on the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Picks a number between minimum and maximum. LEFT and RIGHT (4 and 6) move it by one step, UP
 * and DOWN (2 and 8) by a tenth of the range. The caller adds the commands and reads value.
 */
public class ValueSlider extends Canvas
{
    public int value;
    private int minimum;
    private int maximum;
    private int step;

    /**
     * The value is stored as given and is first clamped to the range on the next key press.
     */
    public ValueSlider(int value, int minimum, int maximum, int step)
    {
        this.value = value;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }

    protected void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.drawString(Integer.toString(value), width / 2,
            height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        // The bar is filled in proportion to where value stands between minimum and maximum.
        int barWidth = width - 20;
        g.drawRect(10, height / 2 + 4, barWidth, 8);
        if (maximum > minimum)
        {
            // The long cast keeps the product from overflowing int. For example, a 100 pixel bar
            // with range 0 to 50 and value 20 fills 100 * 20 / 50 = 40 pixels. With an empty or
            // inverted range the bar stays full.
            barWidth = (int)((long)barWidth * (value - minimum) / (maximum - minimum));
        }
        g.fillRect(10, height / 2 + 4, barWidth, 8);
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        int change = 0;
        if ((keyCode == KEY_NUM4) || (action == LEFT))
        {
            change = -step;
        }
        else if ((keyCode == KEY_NUM6) || (action == RIGHT))
        {
            change = step;
        }
        else if ((keyCode == KEY_NUM2) || (action == UP))
        {
            // This is integer division, so a range of 0 to 255 moves by 25 and a range under 10
            // moves by nothing.
            change = (maximum - minimum) / 10;
        }
        else if ((keyCode == KEY_NUM8) || (action == DOWN))
        {
            change = -(maximum - minimum) / 10;
        }
        // Clamps after every key, even one that changes nothing; if minimum exceeds maximum, the
        // result is minimum.
        value = Math.max(minimum, Math.min(maximum, value + change));
        repaint();
    }
}
