<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/fullXML">
    <html><body>
      <h1>Файлы папки</h1>
      <ul>
        <xsl:for-each select="dir/fullXML/file">
          <li><xsl:value-of select="@name"/> (<xsl:value-of select="@length"/> байт)</li>
        </xsl:for-each>
      </ul>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
