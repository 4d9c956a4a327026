package zalratro.utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Надпись (водяной знак) поверх изображения.
 */
public class ImageWithText {
	/** Изображение с текстом по центру, в том же формате, что и исходное. */
	public byte[] getMarkedFile(byte[] image, String text) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		BufferedImage img = reader.read(0);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.setColor(Color.GRAY);
		// шрифт подбирается так, чтобы текст занимал 80% ширины
		Font f = new Font(Font.SANS_SERIF, Font.BOLD, 100);
		f = f.deriveFont(100f * img.getWidth() * 0.8f / g.getFontMetrics(f).stringWidth(text));
		g.setFont(f);
		g.drawString(text, (img.getWidth() - g.getFontMetrics().stringWidth(text)) / 2,
				(img.getHeight() + g.getFontMetrics().getAscent()) / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, reader.getFormatName(), out);
		return out.toByteArray();
	}
}
