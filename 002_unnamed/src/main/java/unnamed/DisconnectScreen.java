package unnamed;

public class DisconnectScreen extends GuiScreen {
    private final String title;
    private final String reason;

    /**
     * With no extra arguments Java passes an empty array, not null, so the formatting call still
     * runs.
     */
    public DisconnectScreen(String titleKey, String reasonKey, Object... params) {
        LocaleManager lm = LocaleManager.getInstance();
        String raw = params != null ? lm.translateKeyFormat(reasonKey, params) : lm.translateKey(reasonKey);
        // Пояснение к разрыву соединения, если оно есть, заменяет заголовок и причину.
        String note = VeilTransport.connectionNotice(raw);
        // When a note replaces the text, the title is blank and drawScreen skips it.
        this.title = note == null ? lm.translateKey(titleKey) : "";
        this.reason = note == null ? raw : note;
    }

    @Override
    public void updateScreen() {
    }

    // Esc ничего не делает.
    @Override
    protected void keyTyped(char typedChar, int keyCode) {
    }

    @Override
    public void initGui() {
        this.buttonList.clear();
        this.buttonList.add(new GuiButton(0, this.width / 2 - 100, this.height / 4 + 132,
                LocaleManager.getInstance().translateKey("gui.toMenu")));
    }

    @Override
    protected void actionPerformed(GuiButton guibutton) {
        if (guibutton.id == 0) {
            this.mc.displayGuiScreen(new ArtworkMainMenu());
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        this.drawDefaultBackground();
        if (!this.title.isEmpty()) {
            this.drawCenteredString(this.fontRenderer, this.title, this.width / 2, this.height / 2 - 70, 0xFF5555);
        }
        // Причина без кодов форматирования, с переносом по словам под ширину экрана.
        String remaining = this.reason.replaceAll("\u00A7[0-9a-fk-or]", "");
        int y = this.height / 2 - 32;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            // Shortens the prefix one character at a time until it fits within width - 32.
            while (cut > 0 && fontRenderer.getStringWidth(remaining.substring(0, cut)) > this.width - 32) {
                --cut;
            }
            // A single character wider than the line stops drawing, which keeps the loop from
            // never advancing.
            if (cut == 0) {
                break;
            }
            if (cut < remaining.length()) {
                // Breaks at the last space at or before cut; a space at index 0 is ignored so no
                // empty line is drawn.
                int space = remaining.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
            }
            this.drawCenteredString(this.fontRenderer, remaining.substring(0, cut), this.width / 2, y, 0xFF5555);
            // trim drops the space the line broke at.
            remaining = remaining.substring(cut).trim();
            y += 12;
        }
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
