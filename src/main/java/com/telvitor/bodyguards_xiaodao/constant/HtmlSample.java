/*
 * Holds HTML templates and a fixed sample page. LAYOUT_FORMAT takes four String.format arguments
 * in order: a heading, two colored body paragraphs, and raw HTML appended at the end of the body,
 * such as tags built from IMAGE_URL_FORMAT. FORMAT1 is a complete document showing bold, italics,
 * a hyperlink, colored text, headings, angle-bracket text and two remote images.
 */
package com.telvitor.bodyguards_xiaodao.constant;

public class HtmlSample {

    public static final String LAYOUT_FORMAT = "<html>" + "<h2><font color=\"#ffffff\">%s</h2>" + "<body><p><font color=\"#aaaaaa\">%s</p>" + "<p><font color=\"#cccccc\">%s</p>" + "%s</body></html>";

    public static final String IMAGE_URL_FORMAT = "<img src=\"%s\"/>";

    public static final String FORMAT1 = "<html><head><title>头标题：TextView加载HTML</title></head>"
            + "<body><p><strong>粗体</strong></p>"
            + "<p><em>斜体</em></p>"
            + "<p><a href=\"http://www.dreamdu.com/xhtml/\">超链接HTML入门</a>学习HTML!</p>"
            + "<p><font color=\"#aabb00\">颜色1</p>"
            + "<p><font color=\"#00bbaa\">颜色2</p>"
            + "<h1>标题1</h1>" + "<h3>标题2</h3>" + "<h6>标题3</h6>" + "<p>大于>小于<</p>" + "<p>下面是网络图片</p>"
            + "<img src=\"http://avatars.example/0/3/8/2_sample_user.jpg\"/>"
            + "<p>下面还是网络图片</p>"
            + "<img src=\"http://photos.example/UploadFiles/sample/2012/12/201212121013433380.jpg\"/>"
            + "</body></html>";
}
