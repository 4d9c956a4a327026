<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/fullXML">
    <html><body>
      <h1>Картинки из базы</h1>
      <table border="1">
        <xsl:for-each select="pictures/rowset/row">
          <tr><td><xsl:value-of select="id"/></td><td><xsl:value-of select="name"/></td>
            <td><img src="photo?id={id}"/></td></tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
