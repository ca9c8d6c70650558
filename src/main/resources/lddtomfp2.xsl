<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the profile's settings, the attributes of <profile>, into the ListElem holding the one
     MapElem of names to StringElems that the profile factory's create method takes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>
  <xsl:template match="/profile">
    <ListElem><MapElem><xsl:for-each select="@*"><child name="{name()}"><StringElem><xsl:value-of select="."/></StringElem></child></xsl:for-each></MapElem></ListElem>
  </xsl:template>
</xsl:stylesheet>
